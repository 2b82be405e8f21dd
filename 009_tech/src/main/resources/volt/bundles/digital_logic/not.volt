// NOT: output 1 is on while input 1 is off
output(1, not input(1))
