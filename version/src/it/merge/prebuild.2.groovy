evaluate(new File(svnScript))
def branch = new File(basedir.parentFile, basedir.name + '-branch')
run(basedir.parentFile, ['svn', 'checkout', "$repoUrl/branches/1.0", branch])
new File(branch, 'src/readme.txt').text = 'one\nbranch\n'
new File(branch, 'src/fix.txt').text = 'fix\n'
def pom = new File(branch, 'pom.xml')
pom.text = pom.text.replace('1.0.1-SNAPSHOT', '1.0.2-SNAPSHOT')
run(branch, ['svn', 'add', 'src/fix.txt'])
run(branch, ['svn', 'commit', '-m', 'fix on the branch'])
new File(basedir, 'src/readme.txt').text = 'one\ntrunk\n'
svn('commit', '-m', 'change on trunk')
svn('update')
true
