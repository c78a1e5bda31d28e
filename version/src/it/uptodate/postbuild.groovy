def log = new File(basedir, 'build.log').text
assert log.contains('?       src/new.txt')
assert log.contains('M       src/readme.txt')
