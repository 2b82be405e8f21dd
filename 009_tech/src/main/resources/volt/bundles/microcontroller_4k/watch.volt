// watch: the status of each machine beside the chip, up to four,
// on outputs 1 to 4
let n = 0
for d in dev.list() {
  n += 1
  if n > 4 { break }
  output(n, dev.call(d.id, "status").status)
}
