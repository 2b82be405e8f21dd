package com.melnevex.core.light;

public class LightStore {
}
