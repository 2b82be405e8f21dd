// XOR: output 1 is on while just one of inputs 1 and 2 is on
output(1, input(1) != input(2))
