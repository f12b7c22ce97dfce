// Stand-in for Minecraft's client (net.minecraft.client.gui.screens), not served by any registry: the first-launch accessibility screen (the headless client never shows it).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.translatableWithFallback("accessibility.onboarding.screen.title", "Accessibility"));
    }
}
