evaluate(new File(svnScript))
createRepository()
