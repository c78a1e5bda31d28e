evaluate(new File(svnScript))
def switched = new File(basedir, 'build.log').readLines().findAll { it.contains('switched to') }
assert switched.collect { it.substring(it.indexOf(']') + 2) } == [
    'local repo switched to 1.0', 'local repo switched to 1.0.0', 'local repo switched to trunk',
    'local repository switched to 1.0.0', 'local repository switched to 1.0']
assert new File(basedir, 'build.log').text.contains('bogus is not a valid version')
assert svn('info', '--show-item', 'url').trim() == "$repoUrl/branches/1.0"
