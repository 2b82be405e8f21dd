// blinker: output 1 is on for 10 ticks, then off for 10
mem.t = (mem.get("t", 0) + 1) % 20
output(1, mem.t < 10)
