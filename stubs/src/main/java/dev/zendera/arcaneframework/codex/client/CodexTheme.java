// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the colours (ARGB) the codex screens draw with.
package dev.zendera.arcaneframework.codex.client;

public record CodexTheme(int frame, int frameInner, int pageBg, int spineShadow,
                         int title, int text, int muted, int rule, int link, int linkHover,
                         int rowSelected, int rowHover, int calloutBg, int calloutBar,
                         int barTrack, int barFill, int slotBg, int slotOut, int slotBorder,
                         int scrollTrack, int scrollThumb, int ribbon, int error, int ink, int well,
                         int bg1, int bg2, int goldDark, int tealDark, int wine,
                         int wineLight, int dim, int btnTop, int btnBottom, int ghostTop, int ghostBottom) {
}
