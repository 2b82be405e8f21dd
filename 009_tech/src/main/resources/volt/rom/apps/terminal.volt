// Terminal: runs the programs typed into it. A line is a program's path and its
// arguments; a bare name is looked for in /rom/bin and /bin.
term.open()
fs.cd("/")
while true {
  let line = input("> ")
  if line == null { continue }
  let words = line.split()
  if len(words) == 0 { continue }
  let path = words[0]
  if not path.contains("/") {
    for dir in ["/rom/bin/", "/bin/"] {
      if fs.exists(dir + path + ".volt") {
        path = dir + path + ".volt"
        break
      }
    }
  }
  try { proc.run(path, words.slice(1)) } catch e { print(e) }
}
