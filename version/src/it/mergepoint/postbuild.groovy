assert new File(basedir, 'build.log').text.contains('merge points can only be set on main branch')
