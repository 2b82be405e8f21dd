package com.melnevex.core.client.dev.probe.scenario;

public class TerrainGpuTimer {
}
