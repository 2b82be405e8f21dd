// Stand-in for Minecraft's net.minecraft.client.model.Model: only what this project calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A baked model: its root part, posed for each frame from a state of type S. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    public void setupAnim(S state) {
        resetPose();
    }

    /** Puts every part back to the pose it was baked with. */
    public final void resetPose() {
        root.getAllParts().forEach(ModelPart::resetPose);
    }
}
