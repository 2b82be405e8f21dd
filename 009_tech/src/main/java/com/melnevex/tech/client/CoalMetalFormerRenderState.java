package com.melnevex.tech.client;

import com.melnevex.core.machine.PortMode;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

/**
 * Render state for the former: its facing and the port mode of each machine face.
 */
public final class CoalMetalFormerRenderState extends BlockEntityRenderState {

	public Direction facing = Direction.NORTH;
	/**
	 * Indexed by MachineFace ordinal, one entry per face; all are null until a state is extracted.
	 */
	public final PortMode[] ports = new PortMode[6];
}
