// counter: counts each time input 1 turns on; input 2 sets the count
// back to 0. The count is output 1.
let on = input(1)
if on and not mem.get("was", false) { mem.n = mem.get("n", 0) + 1 }
if input(2) { mem.n = 0 }
mem.was = on
output(1, mem.get("n", 0))
