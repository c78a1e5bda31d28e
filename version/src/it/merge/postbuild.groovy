evaluate(new File(svnScript))
assert svn('cat', "$repoUrl/trunk/src/readme.txt") == 'one\nbranch\n'
assert svn('cat', "$repoUrl/trunk/src/fix.txt") == 'fix\n'
assert version("$repoUrl/trunk") == '1.1-SNAPSHOT'
assert !svn('proplist', "$repoUrl/trunk").contains('org.bravanor:merging')
assert svn('log', '-l', '1', "$repoUrl/trunk").contains('version plugin: merge')
