// latch: remembers. Input 1 turns output 1 on, input 2 turns it off,
// and it stays as it was last set.
if input(1) { mem.on = true }
if input(2) { mem.on = false }
output(1, mem.get("on", false))
