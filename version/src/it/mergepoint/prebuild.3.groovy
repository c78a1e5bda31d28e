evaluate(new File(svnScript))
assert svn('propget', 'org.bravanor:merged', "$repoUrl/trunk").trim() == '3'
def pom = new File(basedir, 'pom.xml')
pom.text = pom.text.replaceFirst('1.0-SNAPSHOT', '1.0.1-SNAPSHOT')
true
