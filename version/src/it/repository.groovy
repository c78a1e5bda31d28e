// Shared by the version plugin's ITs: each IT project becomes the working copy of a Subversion
// repository of its own, made with svnadmin beside the project.
repoPath = new File(basedir.parentFile, basedir.name + '-repo').absolutePath
repoUrl = 'file://' + repoPath

run = { File dir, List command ->
    def process = command.collect { it.toString() }.execute(null, dir)
    def out = new StringBuilder(), err = new StringBuilder()
    process.waitForProcessOutput(out, err)
    assert process.exitValue() == 0 : "${command.join(' ')}: $out $err"
    out.toString()
}
svn = { Object... args -> run(basedir, ['svn'] + args.toList()) }

// trunk, branches and tags; the project's pom.xml and src/readme.txt are committed to trunk
createRepository = {
    run(basedir, ['svnadmin', 'create', repoPath])
    svn('mkdir', '-m', 'layout', "$repoUrl/trunk", "$repoUrl/branches", "$repoUrl/tags")
    svn('checkout', '--depth', 'empty', "$repoUrl/trunk", '.')
    new File(basedir, 'src').mkdirs()
    new File(basedir, 'src/readme.txt').text = 'one\n'
    svn('add', 'pom.xml', 'src')
    svn('commit', '-m', 'project', '.')
    svn('update')
    true
}

version = { String url -> (svn('cat', "$url/pom.xml") =~ /<version>(.+?)<\/version>/)[0][1] }
