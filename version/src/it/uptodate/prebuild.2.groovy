new File(basedir, 'src/new.txt').text = 'new\n'
true
