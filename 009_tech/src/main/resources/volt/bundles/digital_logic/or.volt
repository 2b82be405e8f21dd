// OR: output 1 is on while input 1 or input 2 is on
output(1, input(1) or input(2))
