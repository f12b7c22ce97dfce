// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: an ARGB colour.
package software.bernie.geckolib.util;

public record Color(int argbInt) {

    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    @Override
    public String toString() {
        return String.format("#%08X", argbInt);
    }
}
