// gate: "gate list" shows the made worlds the gateway can open to,
// "gate open <world>" leads its doorway to one, by number or name.
let args = proc.args()
let gateway = dev.find("gateway")
if gateway == null {
  print("no gateway is connected")
  exit(1)
}
if len(args) == 1 and args[0] == "list" {
  for w in dev.call(gateway, "worlds") {
    let line = str(w.n) + "  " + w.name
    if w.open { line += "  (open)" }
    print(line)
  }
} else if len(args) == 2 and args[0] == "open" {
  let s = dev.call(gateway, "open", args[1])
  print(s.world + ": " + s.status)
} else {
  print("gate list | gate open <world>")
}
