// chat: a small chat room on port 7. "chat" keeps the room: what one member
// says goes to every member. "chat <address>" joins the room there: each
// line typed is said, and what was said since is shown.
let args = proc.args()
net.listen(7)
if len(args) == 0 {
  let members = []
  while true {
    let e = event.wait()
    if e.type == "net" {
      if not members.contains(e.from) { members.push(e.from) }
      for m in members { net.send({to: m, port: 7, data: e.from + ": " + str(e.data)}) }
    }
  }
}
let room = args[0]
while true {
  let line = input("> ")
  if line == null { exit() }
  if line != "" { net.send({to: room, port: 7, data: line}) }
  let e = event.poll()
  while e != null {
    if e.type == "net" { print(e.data) }
    e = event.poll()
  }
}
