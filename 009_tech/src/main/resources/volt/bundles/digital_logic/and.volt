// AND: output 1 is on while inputs 1 and 2 are both on
output(1, input(1) and input(2))
