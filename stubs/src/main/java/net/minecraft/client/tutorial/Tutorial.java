// Stand-in for Minecraft's net.minecraft.client.tutorial.Tutorial: only what this project calls.
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.NONE;

    public void setStep(TutorialSteps step) {
        this.step = step;
    }
}
