evaluate(new File(svnScript))
assert svn('status', 'src/readme.txt').startsWith('C')
assert svn('propget', 'org.bravanor:merging', '.').trim() == '1.1-SNAPSHOT'
// the project's version stays main's, so that the rerun runs on the main branch
svn('resolve', '--accept', 'mine-full', 'pom.xml')
svn('resolve', '--accept', 'theirs-full', 'src/readme.txt')
true
