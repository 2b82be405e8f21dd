// array: the library import("array") loads. Nothing uses a helper of it yet.
return {}
