// lookup <server> <name>: asks the name server at <server> for the address
// of <name>
let args = proc.args()
if len(args) != 2 {
  print("lookup <server> <name>")
  exit(1)
}
net.listen(5353)
net.send({to: args[0], port: 53, from_port: 5353, data: args[1]})
let e = event.wait(5)
while e != null and e.type != "net" { e = event.wait(5) }
if e == null {
  print("no answer from " + args[0])
  exit(1)
}
if e.data == null { print(args[1] + " is not known") } else { print(e.data) }
