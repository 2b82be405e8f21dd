package com.melnevex.core.light;

public class EmitterScan {
}
