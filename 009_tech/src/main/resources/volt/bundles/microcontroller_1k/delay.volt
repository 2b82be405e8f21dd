// delay: output 1 follows input 1 one second (20 ticks) later
let q = mem.get("q", [])
q.push(input(1))
if len(q) > 20 { output(1, q.remove(0)) }
mem.q = q
