// nameserver: answers lookups on port 53 with the address a name stands for,
// from /etc/names ("name address" a line). "nameserver <name> <address>"
// adds a name there first.
let args = proc.args()
if len(args) == 2 {
  fs.mkdir("/etc")
  fs.append("/etc/names", args[0] + " " + args[1] + "\n")
}
let names = {}
if fs.exists("/etc/names") {
  for line in fs.read("/etc/names").lines() {
    let w = line.split()
    if len(w) == 2 { names[w[0]] = w[1] }
  }
}
net.listen(53)
while true {
  let e = event.wait()
  if e.type == "net" {
    net.send({to: e.from, port: e.from_port, data: names.get(str(e.data))})
  }
}
