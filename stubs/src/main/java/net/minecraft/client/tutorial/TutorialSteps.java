// Stand-in for Minecraft's client (net.minecraft.client.tutorial), not served by any registry: the tutorial's steps, kept in the options.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT("movement"),
    FIND_TREE("find_tree"),
    PUNCH_TREE("punch_tree"),
    OPEN_INVENTORY("open_inventory"),
    CRAFT_PLANKS("craft_planks"),
    NONE("none");

    private final String name;

    TutorialSteps(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static TutorialSteps getByName(String name) {
        for (TutorialSteps step : values()) {
            if (step.name.equals(name)) {
                return step;
            }
        }
        return NONE;
    }
}
