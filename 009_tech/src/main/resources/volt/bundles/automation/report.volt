// report: what the storage on the item controller holds: each item tank by
// its name (or id), then a line for each item in it.
let controller = dev.find("item_controller")
if controller == null {
  print("no item controller is connected")
  exit(1)
}
for e in dev.call(controller, "endpoints") {
  if e.tank {
    let name = e.name
    if name == "" { name = e.id }
    print(name + ":")
    for h in e.holds { print("  " + str(h.count) + " " + h.item) }
  }
}
