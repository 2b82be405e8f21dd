// sort <endpoint>: sorts what arrives at an endpoint of the item controller
// into storage. Each item tank named (with a name tag) for an item id or a
// #tag gets a route that takes that from the endpoint.
let args = proc.args()
if len(args) != 1 {
  print("sort <endpoint>")
  exit(1)
}
let controller = dev.find("item_controller")
if controller == null {
  print("no item controller is connected")
  exit(1)
}
for e in dev.call(controller, "endpoints") {
  if e.tank and e.name != "" and e.id != args[0] and e.name != args[0] {
    dev.call(controller, "route", args[0], e.id, e.name)
    print(e.name + " -> " + e.id)
  }
}
