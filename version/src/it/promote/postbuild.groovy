evaluate(new File(svnScript))
assert version("$repoUrl/tags/1.0.0") == '1.0.0'
assert version("$repoUrl/tags/1.0.1") == '1.0.1'
assert version("$repoUrl/branches/1.0") == '1.0.2-SNAPSHOT'
assert version("$repoUrl/trunk") == '1.1-SNAPSHOT'
// the merge point is the revision that made the release branch
def branched = svn('log', '-q', '--stop-on-copy', "$repoUrl/branches/1.0").readLines().findAll { it.startsWith('r') }.last()
assert 'r' + svn('propget', 'org.bravanor:merged', "$repoUrl/trunk").trim() == branched.split(' ')[0]
