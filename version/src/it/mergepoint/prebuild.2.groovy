evaluate(new File(svnScript))
assert svn('propget', 'org.bravanor:merged', "$repoUrl/trunk").trim() == '2'
def pom = new File(basedir, 'pom.xml')
pom.text = pom.text.replace('<revision>2</revision>', '')
true
