new File(basedir, 'src/new.txt').delete()
new File(basedir, 'src/readme.txt').text = 'changed\n'
true
