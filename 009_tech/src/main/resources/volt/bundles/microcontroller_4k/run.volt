// run: turns the machines beside the chip on while input 1 is on,
// and off while it is off
let on = input(1)
if on != mem.get("on") {
  for d in dev.list() { dev.call(d.id, "enable", on) }
  mem.on = on
}
