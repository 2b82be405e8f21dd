// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: only what this project calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** The model of an entity, posed from its render state. */
public abstract class EntityModel<T extends EntityRenderState> extends Model<T> {
    protected EntityModel(ModelPart root) {
        super(root);
    }
}
