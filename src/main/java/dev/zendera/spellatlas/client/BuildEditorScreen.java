/*
 * Client screen for creating or editing a gear set. It covers the set's id, title, sort order,
 * icon item, description, up to 24 spells, up to 32 items and up to 8 bonus rows. The constructor
 * fills the edit boxes once, from an existing set or from defaults. Each render lays the form out
 * again at the current scroll offset and records clickable rectangles, and mouseClicked uses the
 * ones drawn last. Saving builds a BuildEdit, checks it against the client's registries and sends
 * it to the server. tick then waits for the sets version to change, a build error to arrive, or a
 * timeout. A picker mode swaps the form for a searchable spell list.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.BuildFiles;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.SetBonuses;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

final class BuildEditorScreen extends Screen {
  /**
   * Error colour for the status line, also used to outline a hovered chip to show that a click
   * removes it.
   */
  private static final int RED = 0xFFFF7070;
  /**
   * Layout sizes in GUI pixels: ROW is the vertical step between form lines, BOX_H an edit box
   * height, CHIP a spell or item tile, TEXT_H the description box height and BTN_H a heading
   * button height.
   */
  private static final int ROW = 16;
  private static final int BOX_H = 14;
  private static final int MARGIN = 10;
  private static final int LABEL_W = 56;
  private static final int CHIP = 18;
  private static final int TEXT_H = 46;
  private static final int BTN_H = 13;
  private static final ResourceLocation FRAME = sprite("book_frame");
  private static final ResourceLocation PAGE = sprite("book_page");
  /**
   * How long tick waits after a save before reporting that no answer came back.
   */
  private static final long ANSWER_MS = 6000;

  private final Screen parent;
  /**
   * Null when creating a new set. It picks the title, locks the id box when set, and becomes the
   * "existing" flag sent with SaveBuild.
   */
  private final SetBonuses.GearSet editing;
  /**
   * Spell ids in insertion order, drawn as chips; clicking a chip removes its id from this list.
   */
  private final List<String> spells = new ArrayList<>();
  private final List<String> items = new ArrayList<>();
  private final List<BonusRow> bonusRows = new ArrayList<>();

  private final EditBox idBox, titleBox, orderBox, iconBox, addItemBox, pickSearch;
  private final MultiLineEditBox textBox;
  /**
   * Number of the edited set's items that were missing from the client's item registry and left
   * out of the list; a note under the gear chips shows this count.
   */
  private final int kept;

  /**
   * One editable bonus line; boxes() lists its five boxes so widget registration, cursor reset and
   * hiding can treat them together.
   */
  private record BonusRow(EditBox pieces, EditBox school, EditBox power, EditBox mana, EditBox cooldown) {
    List<EditBox> boxes() { return List.of(pieces, school, power, mana, cooldown); }
  }

  /**
   * Clickable rectangle recorded while rendering; fixed ones sit in the bottom bar and are not
   * clipped to the scroll area.
   */
  private record Hit(int x, int y, int w, int h, boolean fixed, Runnable action) {}
  private final List<Hit> hits = new ArrayList<>();
  /**
   * Set during render by a hovered chip or a cut-off status, then drawn last so it lies over
   * everything.
   */
  private List<Component> tooltip;

  /**
   * Outer panel rectangle, then the scrolling view rectangle, both computed in init.
   */
  private int px, py, pw, ph;
  private int vx, vy, vw, vh;
  /**
   * Form scroll offset in pixels and the form's full height from the last render, used to clamp
   * scrolling.
   */
  private int scroll, contentH;
  private boolean picking;
  private int pickScroll;
  private Component status = Component.empty();
  private int statusColour = BookTheme.dim();
  /**
   * Non-zero while a save is waiting for an answer; tick resets it to zero on any outcome.
   */
  private long sentAt;
  private int sentVersion;
  private String sentId = "";

  /**
   * Boxes are built here rather than in init, so typed text survives the init that follows a
   * resize.
   */
  BuildEditorScreen(Screen parent, SetBonuses.GearSet editing) {
    super(Component.translatable(editing == null ? "spell_atlas.build.editor.title_new" : "spell_atlas.build.editor.title_edit"));
    this.parent = parent;
    this.editing = editing;
    Font font = Minecraft.getInstance().font;
    // The id box accepts only lowercase letters, digits and underscores; the order box accepts an
    // optional minus and up to four digits.
    this.idBox = box(font, "spell_atlas.build.editor.id_hint", 40, "[a-z0-9_]*");
    this.titleBox = box(font, "spell_atlas.build.editor.name_hint", 60, null);
    this.orderBox = box(font, "spell_atlas.build.editor.order_default", 5, "-?\\d{0,4}");
    this.iconBox = box(font, "spell_atlas.build.editor.icon_hint", 80, null);
    this.addItemBox = box(font, "spell_atlas.build.editor.add_item_hint", 80, null);
    this.pickSearch = box(font, "spell_atlas.build.editor.search", 40, null);
    this.textBox = new MultiLineEditBox(font, 0, 0, 100, TEXT_H,
        Component.translatable("spell_atlas.build.editor.text_hint").withStyle(ChatFormatting.DARK_GRAY),
        Component.translatable("spell_atlas.build.editor.text"));
    this.textBox.setCharacterLimit(2000);
    // Same default that collect falls back on when the order box is blank.
    this.orderBox.setValue(String.valueOf(100));

    int unseen = 0;
    if (editing != null) {
      // Drops the namespace: "spell_atlas:fire_set" becomes "fire_set"; an id with no colon gives
      // indexOf -1, so the substring starts at 0 and keeps it whole.
      idBox.setValue(editing.id().substring(editing.id().indexOf(':') + 1));
      idBox.setEditable(false);
      idBox.setTextColor(BookTheme.dim());
      titleBox.setValue(editing.title());
      orderBox.setValue(String.valueOf(editing.order()));
      iconBox.setValue(editing.icon());
      textBox.setValue(editing.text());
      spells.addAll(editing.spells());
      for (String item : editing.items()) {
        if (itemExists(item)) items.add(item); else unseen++;
      }
      for (SetBonuses.Bonus b : editing.bonuses()) bonusRows.add(bonusRow(b));
    } else {
      // A new set starts with one row: 1 piece, no school, 0.05 power, no mana or cooldown change.
      bonusRows.add(bonusRow(new SetBonuses.Bonus(1, "", 0.05, 0, 0)));
    }
    this.kept = unseen;
    // Pre-filled boxes open showing the start of their text.
    for (EditBox b : List.of(idBox, titleBox, orderBox, iconBox)) b.moveCursorToStart(false);
    bonusRows.forEach(r -> r.boxes().forEach(b -> b.moveCursorToStart(false)));
  }

  /** Sets the form's scroll offset in pixels, never below zero. */
  void scrollTo(int offset) { scroll = Math.max(0, offset); }

  /**
   * Opens the spell picker with an empty search at the top of the list, without moving focus to
   * the search box.
   */
  void openPicker() {
    picking = true;
    pickScroll = 0;
    pickSearch.setValue("");
  }

  private static ResourceLocation sprite(String name) {
    return ResourceLocation.fromNamespaceAndPath("spell_atlas", name);
  }

  /**
   * The hint key serves both as the box's message and as its grey placeholder. With a filter, any
   * edit whose resulting text fails the regex is refused.
   */
  private static EditBox box(Font font, String hintKey, int max, String filter) {
    EditBox box = new EditBox(font, 0, 0, 60, BOX_H, Component.translatable(hintKey));
    box.setMaxLength(max);
    box.setHint(Component.translatable(hintKey).withStyle(ChatFormatting.DARK_GRAY));
    if (filter != null) {
      box.setFilter(s -> s.matches(filter));
    }
    return box;
  }

  /**
   * Pieces allow at most two digits. The three number boxes allow an optional minus, up to four
   * whole digits and up to four decimals, for example "-12.5".
   */
  private BonusRow bonusRow(SetBonuses.Bonus b) {
    Font font = Minecraft.getInstance().font;
    BonusRow row = new BonusRow(
        box(font, "spell_atlas.build.editor.col_pieces", 2, "\\d{0,2}"),
        box(font, "spell_atlas.build.editor.col_school", 200, null),
        box(font, "spell_atlas.build.editor.col_power", 8, "-?\\d{0,4}(\\.\\d{0,4})?"),
        box(font, "spell_atlas.build.editor.col_mana", 8, "-?\\d{0,4}(\\.\\d{0,4})?"),
        box(font, "spell_atlas.build.editor.col_cooldown", 8, "-?\\d{0,4}(\\.\\d{0,4})?"));
    row.pieces().setValue(String.valueOf(b.pieces()));
    row.school().setValue(b.school());
    row.power().setValue(number(b.power()));
    row.mana().setValue(number(b.mana()));
    row.cooldown().setValue(number(b.cooldown()));
    row.boxes().forEach(box -> box.moveCursorToStart(false));
    return row;
  }

  /**
   * Formats a stored number without trailing zeros or exponent: 0.05 gives "0.05" and 2.0 gives
   * "2"; zero is written as "0" directly.
   */
  private static String number(double value) {
    return value == 0 ? "0" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  @Override
  protected void init() {
    // The panel is capped at 380 by 340 pixels, otherwise the screen less 8, and centred. The view
    // sits inside the margins, below a 24 pixel title strip and above a 30 pixel bottom bar.
    pw = Math.min(380, width - 8);
    ph = Math.min(340, height - 8);
    px = (width - pw) / 2;
    py = (height - ph) / 2;
    vx = px + MARGIN + 2;
    vy = py + 24;
    vw = pw - MARGIN * 2 - 4;
    vh = ph - 24 - 30;
    // Screen clears its widget list before init runs again, so every kept box, including each
    // bonus row's, is registered again here.
    for (EditBox b : List.of(idBox, titleBox, orderBox, iconBox, addItemBox, pickSearch)) {
      addWidget(b);
    }
    addWidget(textBox);
    for (BonusRow row : bonusRows) row.boxes().forEach(this::addWidget);
    // Changing the search text jumps the picker back to its first entry.
    pickSearch.setResponder(text -> pickScroll = 0);
  }

  /**
   * Fails for text that does not parse as a resource location, for ids not in the item registry,
   * and for ids that resolve to air.
   */
  private static boolean itemExists(String id) {
    ResourceLocation rl = ResourceLocation.tryParse(id);
    return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
        && BuiltInRegistries.ITEM.get(rl) != Items.AIR;
  }

  /**
   * A spell counts as present only when the id parses and the registry returns something other
   * than its none placeholder.
   */
  private static boolean spellExists(String id) {
    return ResourceLocation.tryParse(id) != null
        && SpellRegistry.getSpell(id) != SpellRegistry.none();
  }

  /**
   * Normalises typed ids: "Diamond_Helmet " gives "minecraft:diamond_helmet", "mod:thing" keeps
   * its namespace, and blank input stays empty.
   */
  private static String itemId(String typed) {
    String id = typed.trim().toLowerCase(Locale.ROOT);
    return id.isEmpty() || id.contains(":") ? id : "minecraft:" + id;
  }

  /**
   * Reads every box into a BuildEdit. A blank order means 100, and blank pieces or numbers mean 0.
   * Text such as a lone "-" passes the box filters but not parsing; it sets a red status and
   * returns null, leaving the form open.
   */
  private BuildFiles.BuildEdit collect() {
    int order = 100;
    try {
      if (!orderBox.getValue().isBlank()) order = Integer.parseInt(orderBox.getValue().trim());
    } catch (NumberFormatException e) {
      error(List.of("spell_atlas.build.error.order")); return null;
    }
    List<SetBonuses.Bonus> bonuses = new ArrayList<>();
    try {
      for (BonusRow row : bonusRows) {
        bonuses.add(new SetBonuses.Bonus(
            row.pieces().getValue().isBlank() ? 0 : Integer.parseInt(row.pieces().getValue().trim()),
            row.school().getValue().trim(),
            parse(row.power()), parse(row.mana()), parse(row.cooldown())));
      }
    } catch (NumberFormatException e) {
      error(List.of("spell_atlas.build.error.bonus_range")); return null;
    }
    // The lists are copied so later edits on this screen cannot change an edit already sent.
    return new BuildFiles.BuildEdit(
        idBox.getValue().trim(), titleBox.getValue().trim(), textBox.getValue().trim(),
        itemId(iconBox.getValue()), order, List.copyOf(spells), List.copyOf(items), bonuses);
  }

  private static double parse(EditBox box) {
    String v = box.getValue().trim();
    return v.isEmpty() ? 0 : Double.parseDouble(v);
  }

  /**
   * Shows only the first message key, with a count of the rest: three keys show the first message
   * followed by " (+2)".
   */
  private void error(List<String> keys) {
    Component first = Component.translatable(keys.get(0));
    status = keys.size() > 1 ? first.copy().append(" (+" + (keys.size() - 1) + ")") : first;
    statusColour = RED;
  }

  /**
   * Nothing is sent if parsing or client-side validation fails. On success the screen records what
   * it sent and when, then sends and lets tick wait for the result.
   */
  private void save() {
    BuildFiles.BuildEdit edit = collect();
    if (edit == null) return;
    // Check against the client's registries before sending.
    List<String> errors = BuildFiles.validate(edit, BuildEditorScreen::itemExists, BuildEditorScreen::spellExists);
    if (!errors.isEmpty()) { error(errors); return; }
    sentId = edit.id();
    // Snapshot taken before sending, so tick can tell that a newer sets version arrived in
    // response.
    sentVersion = ClientAtlas.setsVersion();
    sentAt = Util.getMillis();
    status = Component.translatable("spell_atlas.build.editor.saving");
    statusColour = BookTheme.gold();
    PacketDistributor.sendToServer(new AtlasPayloads.SaveBuild(editing != null, edit));
  }

  /**
   * Checks once per tick while a save is pending. A version change wins over an error reply, and
   * the error reply wins over the timeout.
   */
  @Override
  public void tick() {
    if (sentAt == 0) return;
    if (ClientAtlas.setsVersion() != sentVersion) {
      sentAt = 0;
      minecraft.setScreen(parent);
      // The set exists now; open on it instead of leaving the player to find it.
      if (parent instanceof AtlasScreen atlas) atlas.showBuild("set/spell_atlas:" + sentId);
    } else if (ClientAtlas.buildErrorAt() >= sentAt) {
      sentAt = 0;
      error(List.of(ClientAtlas.buildError()));
    } else if (Util.getMillis() - sentAt > ANSWER_MS) {
      sentAt = 0;
      error(List.of("spell_atlas.build.editor.no_answer"));
    }
  }

  /**
   * Empty and duplicate ids are ignored silently. Unknown ids and a 33rd item set a red status,
   * and a successful add clears the status.
   */
  private void addItem(String id) {
    if (id.isEmpty() || items.contains(id)) return;
    if (!itemExists(id)) { error(List.of("spell_atlas.build.error.unknown_item")); return; }
    if (items.size() >= 32) { error(List.of("spell_atlas.build.error.too_many_items")); return; }
    items.add(id);
    status = Component.empty();
  }

  /**
   * Checks the four armour slots, then main and off hand. Each stack goes through addItem, so
   * duplicates are skipped and the 32-item cap is checked for every one.
   */
  private void takeWorn() {
    LocalPlayer player = minecraft.player;
    if (player == null) return;
    for (ItemStack stack : List.of(player.getItemBySlot(EquipmentSlot.HEAD),
        player.getItemBySlot(EquipmentSlot.CHEST), player.getItemBySlot(EquipmentSlot.LEGS),
        player.getItemBySlot(EquipmentSlot.FEET), player.getMainHandItem(), player.getOffhandItem())) {
      if (!stack.isEmpty()) addItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }
  }

  private void takeHand() {
    if (minecraft.player != null && !minecraft.player.getMainHandItem().isEmpty()) {
      addItem(BuiltInRegistries.ITEM.getKey(minecraft.player.getMainHandItem().getItem()).toString());
    }
  }

  /**
   * Fills the icon box with the held item's full id; the icon preview picks it up on the next
   * frame.
   */
  private void takeIconFromHand() {
    if (minecraft.player != null && !minecraft.player.getMainHandItem().isEmpty()) {
      iconBox.setValue(BuiltInRegistries.ITEM.getKey(minecraft.player.getMainHandItem().getItem()).toString());
    }
  }

  /**
   * A duplicate returns at once and leaves the picker open. Otherwise the spell is added, or the
   * cap error shows, and the picker closes.
   */
  private void addSpell(String id) {
    if (spells.contains(id)) return;
    if (spells.size() >= 24) { error(List.of("spell_atlas.build.error.too_many_spells")); }
    else { spells.add(id); status = Component.empty(); }
    picking = false;
  }

  /**
   * The new row's pieces default to the item count clamped to 1..2, so 0 items gives 1 and 5 items
   * gives 2. Its boxes are registered at once because init does not run again for it.
   */
  private void addBonus() {
    if (bonusRows.size() >= 8) {
      error(List.of("spell_atlas.build.error.too_many_bonuses"));
      return;
    }
    BonusRow row = bonusRow(new SetBonuses.Bonus(Math.max(1, Math.min(2, items.size())), "", 0.05, 0, 0));
    bonusRows.add(row);
    row.boxes().forEach(this::addWidget);
  }

  /**
   * Its boxes are also unregistered so they no longer receive input.
   */
  private void removeBonus(BonusRow row) {
    bonusRows.remove(row);
    row.boxes().forEach(this::removeWidget);
  }

  /**
   * Vertical overlap with the view: true when any part of the span from y to y + h lies inside it.
   */
  private boolean overlaps(int y, int h) { return y + h > vy && y < vy + vh; }

  private static boolean inside(double mx, double my, int x, int y, int w, int h) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  /**
   * Scrolling buttons outside the view are neither drawn nor clickable. Hover needs the cursor
   * inside the view too, unless fixed. Disabled buttons are drawn dim and record no hit.
   */
  private void button(GuiGraphics g, Component label, int x, int y, int w, int h,
                      int mx, int my, boolean enabled, boolean fixed, Runnable action) {
    if (!fixed && !overlaps(y, h)) return;
    boolean hover = enabled && inside(mx, my, x, y, w, h)
        && (fixed || inside(mx, my, vx, vy, vw, vh));
    g.fill(x, y, x + w, y + h, hover ? BookTheme.selected() : BookTheme.slot());
    g.renderOutline(x, y, w, h, hover ? BookTheme.gold() : BookTheme.line());
    g.drawString(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2,
        enabled ? BookTheme.text() : BookTheme.dim(), false);
    if (enabled) hits.add(new Hit(x, y, w, h, fixed, action));
  }

  private int btnW(Component label) { return font.width(label) + 10; }

  /**
   * Boxes move every frame with the scroll. A box scrolled out is hidden and loses focus, so
   * keystrokes cannot reach an invisible field.
   */
  private void place(EditBox b, int x, int y, int w, GuiGraphics g, int mx, int my, float pt) {
    b.setX(x);
    b.setY(y);
    b.setWidth(w);
    b.visible = overlaps(y, BOX_H);
    if (b.visible) b.render(g, mx, my, pt);
    else if (b.isFocused()) b.setFocused(false);
  }

  private void label(GuiGraphics g, String key, int y) {
    if (overlaps(y, 9)) g.drawString(font, Component.translatable(key), vx, y + 3, BookTheme.text(), false);
  }

  /**
   * Hides the form's boxes while the picker shows, so they take no clicks or keys; the search box
   * is handled by the picker.
   */
  private void hideForm() {
    for (EditBox b : List.of(idBox, titleBox, orderBox, iconBox, addItemBox)) b.visible = false;
    textBox.visible = false;
    bonusRows.forEach(r -> r.boxes().forEach(b -> b.visible = false));
  }

  @Override
  public void render(GuiGraphics g, int mx, int my, float pt) {
    // Hits and tooltip are rebuilt on every frame, so clicks always act on the layout drawn last.
    super.render(g, mx, my, pt);
    hits.clear();
    tooltip = null;

    g.blitSprite(FRAME, px, py, pw, ph);
    g.blitSprite(PAGE, vx - 4, vy - 4, vw + 8, vh + 8);
    g.drawString(font, title, px + 14, py + 9, BookTheme.gold(), false);
    if (editing != null) { // shows which set is being edited
      Component id = Component.literal(editing.id());
      g.drawString(font, id, px + pw - 14 - font.width(id), py + 9, BookTheme.dim(), false);
    }

    // Clips the form or picker to the view, so rows partly scrolled out are cut at its edges.
    g.enableScissor(vx, vy, vx + vw, vy + vh);
    if (picking) { hideForm(); renderPick(g, mx, my, pt); }
    else { pickSearch.visible = false; renderForm(g, mx, my, pt); }
    g.disableScissor();

    renderBar(g, mx, my);
    if (tooltip != null) g.renderComponentTooltip(font, tooltip, mx, my);
  }

  /** Pinned below the scroll area, so save stays clickable at any height. */
  private void renderBar(GuiGraphics g, int mx, int my) {
    // The bar sits in the 30 pixels left below the view.
    int y = py + ph - 24;
    Component save = Component.translatable("spell_atlas.build.editor.save");
    Component cancel = Component.translatable("spell_atlas.build.editor.cancel");
    int cw = btnW(cancel);
    int sw = btnW(save);
    int cx = px + pw - 12 - cw;
    int sx = cx - 4 - sw;
    button(g, cancel, cx, y, cw, 15, mx, my, true, true, this::onClose);
    // Save is disabled while an answer is pending and while the picker is open.
    button(g, save, sx, y, sw, 15, mx, my, sentAt == 0 && !picking, true, this::save);
    // The status message sits left of the buttons; a cut-off message shows in full as a tooltip.
    String text = font.plainSubstrByWidth(status.getString(), sx - 8 - (px + 14));
    g.drawString(font, text, px + 14, y + 4, statusColour, false);
    if (!text.equals(status.getString()) && inside(mx, my, px + 14, y, sx - 8 - (px + 14), 15)) {
      tooltip = List.of(status);
    }
  }

  private void renderForm(GuiGraphics g, int mx, int my, float pt) {
    pickSearch.visible = false;
    // Rows are laid out from the view top shifted up by the scroll, and each step adds its own
    // fixed height to y.
    int y = vy - scroll;
    int fx = vx + LABEL_W;
    int fw = vw - LABEL_W;

    label(g, "spell_atlas.build.editor.id", y);
    place(idBox, fx, y, fw, g, mx, my, pt);
    y += ROW;
    label(g, "spell_atlas.build.editor.name", y);
    place(titleBox, fx, y, fw, g, mx, my, pt);
    y += ROW;
    label(g, "spell_atlas.build.editor.order", y);
    place(orderBox, fx, y, 46, g, mx, my, pt);
    if (overlaps(y, 9)) g.drawString(font, Component.translatable("spell_atlas.build.editor.order_hint"),
        fx + 52, y + 3, BookTheme.dim(), false);
    y += ROW;
    label(g, "spell_atlas.build.editor.icon", y);
    Component hand = Component.translatable("spell_atlas.build.editor.from_hand");
    int hw = btnW(hand);
    // The icon box takes what is left after the 22 pixel preview slot and the hand button, but
    // never less than 40 pixels.
    place(iconBox, fx, y, Math.max(40, fw - 22 - hw - 2), g, mx, my, pt);
    int slotX = fx + Math.max(40, fw - 22 - hw - 2) + 2;
    if (overlaps(y, BOX_H)) {
      g.fill(slotX, y - 1, slotX + 16, y + 15, BookTheme.slot());
      g.renderOutline(slotX - 1, y - 2, CHIP, CHIP, BookTheme.line());
      ItemStack icon = ItemIcons.stack(itemId(iconBox.getValue()));
      if (!icon.isEmpty()) g.renderItem(icon, slotX, y - 1);
    }
    button(g, hand, slotX + CHIP + 2, y, hw, BOX_H, mx, my, true, false, this::takeIconFromHand);
    y += 18;
    label(g, "spell_atlas.build.editor.text", y - 2);
    y += 11;
    textBox.setX(vx);
    textBox.setY(y);
    textBox.setWidth(vw);
    textBox.visible = overlaps(y, TEXT_H);
    if (textBox.visible) textBox.render(g, mx, my, pt);
    else if (textBox.isFocused()) textBox.setFocused(false);
    y += TEXT_H + 15;

    Component spellHead = Component.translatable("spell_atlas.build.editor.spells",
        spells.size(), 24);
    Component addSpell = Component.translatable("spell_atlas.build.editor.add_spell");
    if (overlaps(y, 9)) g.drawString(font, spellHead, vx, y + 3, BookTheme.gold(), false);
    button(g, addSpell, vx + vw - btnW(addSpell), y, btnW(addSpell), BTN_H, mx, my, true, false,
        () -> { picking = true; pickScroll = 0; pickSearch.setValue(""); setFocused(pickSearch); pickSearch.setFocused(true); });
    y += ROW;
    y += chips(g, mx, my, y, spells, true);

    Component gearHead = Component.translatable("spell_atlas.build.editor.gear",
        items.size(), 32);
    Component worn = Component.translatable("spell_atlas.build.editor.take_worn");
    Component held = Component.translatable("spell_atlas.build.editor.take_hand");
    if (overlaps(y, 9)) g.drawString(font, gearHead, vx, y + 3, BookTheme.gold(), false);
    int btns = btnW(worn) + 4 + btnW(held);
    // The two gear buttons go right of the heading when both fit beside it. Otherwise they start
    // at the left edge on the next row, which pushes the rest of the form down by a row.
    int bx = font.width(gearHead) + 8 + btns <= vw ? vx + vw - btns : vx;
    if (bx == vx) y += ROW;
    button(g, worn, bx, y, btnW(worn), BTN_H, mx, my, true, false, this::takeWorn);
    button(g, held, bx + btnW(worn) + 4, y, btnW(held), BTN_H, mx, my, true, false, this::takeHand);
    y += ROW;
    place(addItemBox, vx, y, vw - 20, g, mx, my, pt);
    button(g, Component.literal("+"), vx + vw - 16, y, 16, BOX_H, mx, my, true, false,
        () -> { addItem(itemId(addItemBox.getValue())); addItemBox.setValue(""); });
    y += ROW;
    y += chips(g, mx, my, y, items, false);
    if (kept > 0) {
      if (overlaps(y, 9)) g.drawString(font,
          Component.translatable("spell_atlas.build.editor.kept", kept), vx, y, BookTheme.dim(), false);
      y += 11;
    }

    Component bonusHead = Component.translatable("spell_atlas.build.editor.bonuses",
        bonusRows.size(), 8);
    Component addBonus = Component.translatable("spell_atlas.build.editor.add_bonus");
    if (overlaps(y, 9)) g.drawString(font, bonusHead, vx, y + 3, BookTheme.gold(), false);
    button(g, addBonus, vx + vw - btnW(addBonus), y, btnW(addBonus), BTN_H, mx, my, true, false, this::addBonus);
    y += ROW;
    for (FormattedCharSequence line : font.split(
        Component.translatable("spell_atlas.build.editor.bonus_hint"), vw)) {
      if (overlaps(y, 9)) g.drawString(font, line, vx, y, BookTheme.dim(), false);
      y += 9;
    }
    y += 2;
    int wp = 24, wn = 38, wm = 38, wc = 46, wx = 12, gap = 2;
    // The school column gets all width left after the fixed columns and five gaps, at least 50
    // pixels.
    int ws = Math.max(50, vw - wp - wn - wm - wc - wx - gap * 5);
    int xs = vx + wp + gap, xp = xs + ws + gap, xm = xp + wn + gap, xc = xm + wm + gap, xx = xc + wc + gap;
    if (overlaps(y, 9)) {
      colHead(g, "spell_atlas.build.editor.col_pieces", vx, wp, y);
      colHead(g, "spell_atlas.build.editor.col_school", xs, ws, y);
      colHead(g, "spell_atlas.build.editor.col_power", xp, wn, y);
      colHead(g, "spell_atlas.build.editor.col_mana", xm, wm, y);
      colHead(g, "spell_atlas.build.editor.col_cooldown", xc, wc, y);
    }
    y += 10;
    for (BonusRow row : new ArrayList<>(bonusRows)) {
      place(row.pieces(), vx, y, wp, g, mx, my, pt);
      place(row.school(), xs, y, ws, g, mx, my, pt);
      place(row.power(), xp, y, wn, g, mx, my, pt);
      place(row.mana(), xm, y, wm, g, mx, my, pt);
      place(row.cooldown(), xc, y, wc, g, mx, my, pt);
      button(g, Component.literal("x"), xx, y, wx, BOX_H, mx, my, true, false, () -> removeBonus(row));
      y += ROW;
    }
    // Total form height measured from the layout just drawn. For example, 500 pixels of content in
    // a 286 pixel view allows scrolling up to 214.
    contentH = y + scroll - vy + 2;
    scroll = Mth.clamp(scroll, 0, Math.max(0, contentH - vh));
    if (contentH > vh) {
      // The scrollbar thumb shrinks in proportion to the view, to at least 12 pixels: 286 * 286 /
      // 500 gives 163.
      int barH = Math.max(12, vh * vh / contentH);
      int barY = vy + (vh - barH) * scroll / Math.max(1, contentH - vh);
      g.fill(vx + vw + 1, barY, vx + vw + 3, barY + barH, BookTheme.line());
    }
  }

  private void colHead(GuiGraphics g, String key, int x, int w, int y) {
    g.drawString(font, font.plainSubstrByWidth(Component.translatable(key).getString(), w),
        x, y, BookTheme.dim(), false);
  }

  /**
   * Draws ids as a grid of tiles and returns the height used: 13 when empty, otherwise rows times
   * CHIP plus 3, so 20 ids at 18 per row give 2 rows and 39.
   */
  private int chips(GuiGraphics g, int mx, int my, int y, List<String> ids, boolean spell) {
    if (ids.isEmpty()) {
      if (overlaps(y, 9)) g.drawString(font, Component.translatable("spell_atlas.build.editor.none"),
          vx, y, BookTheme.dim(), false);
      return 13;
    }
    int perRow = Math.max(1, vw / CHIP);
    for (int i = 0; i < ids.size(); i++) {
      int x = vx + (i % perRow) * CHIP;
      int cy = y + (i / perRow) * CHIP;
      // Tiles outside the view are skipped entirely, so they also get no hit.
      if (!overlaps(cy, CHIP)) continue;
      String id = ids.get(i);
      boolean hover = inside(mx, my, x, cy, CHIP - 1, CHIP - 1) && inside(mx, my, vx, vy, vw, vh);
      g.fill(x, cy, x + CHIP - 1, cy + CHIP - 1, hover ? -10868166 : BookTheme.slot());
      g.renderOutline(x, cy, CHIP - 1, CHIP - 1, hover ? RED : BookTheme.line());
      Component name;
      if (spell) {
        AbstractSpell s = SpellRegistry.getSpell(id);
        if (s != null && s != SpellRegistry.none()) {
          g.blit(s.getSpellIconResource(), x + 1, cy + 1, 0.0F, 0.0F, 16, 16, 16, 16);
          name = s.getDisplayName(minecraft.player);
        } else name = Component.literal(id);
      } else {
        ItemStack stack = ItemIcons.stack(id);
        if (!stack.isEmpty()) g.renderItem(stack, x + 1, cy + 1);
        name = stack.isEmpty() ? Component.literal(id) : stack.getHoverName();
      }
      if (hover) tooltip = List.of(name,
          Component.translatable("spell_atlas.build.editor.click_remove").withStyle(ChatFormatting.GRAY));
      // The hit removes the id from whichever list was passed in, spells or items.
      hits.add(new Hit(x, cy, CHIP - 1, CHIP - 1, false, () -> ids.remove(id)));
    }
    return (ids.size() + perRow - 1) / perRow * CHIP + 3;
  }

  /**
   * Leaves out spells already chosen. It keeps a spell when the lowercased query is found in its
   * lowercased display name or in its spell id as is.
   */
  private List<AbstractSpell> pickList() {
    String q = pickSearch.getValue().trim().toLowerCase(Locale.ROOT);
    List<AbstractSpell> out = new ArrayList<>();
    for (AbstractSpell s : AtlasSpells.all()) {
      if (spells.contains(s.getSpellId())) continue;
      if (!q.isEmpty()
          && !s.getDisplayName(minecraft.player).getString().toLowerCase(Locale.ROOT).contains(q)
          && !s.getSpellId().contains(q)) continue;
      out.add(s);
    }
    return out;
  }

  private void renderPick(GuiGraphics g, int mx, int my, float pt) {
    placeShown(pickSearch, vx, vy, vw - btnW(Component.translatable("spell_atlas.build.editor.back")) - 4, g, mx, my, pt);
    Component back = Component.translatable("spell_atlas.build.editor.back");
    button(g, back, vx + vw - btnW(back), vy, btnW(back), 14, mx, my, true, false,
        () -> picking = false);

    // The list starts below the 16 pixel search row and a 2 pixel gap, in rows of 12 pixels; a 268
    // pixel list holds 22 rows.
    int listY = vy + 16 + 2;
    int listH = vh - 16 - 2;
    int rows = listH / 12;
    List<AbstractSpell> list = pickList();
    // mouseScrolled changes pickScroll without limits, so it is clamped here against the current
    // filtered list.
    pickScroll = Mth.clamp(pickScroll, 0, Math.max(0, list.size() - rows));
    for (int i = 0; i < rows && pickScroll + i < list.size(); i++) {
      AbstractSpell s = list.get(pickScroll + i);
      int y = listY + i * 12;
      boolean hover = inside(mx, my, vx, y, vw, 12);
      if (hover) g.fill(vx, y, vx + vw, y + 12, BookTheme.hover());
      g.blit(s.getSpellIconResource(), vx + 1, y + 1, 10, 10, 0.0F, 0.0F, 16, 16, 16, 16);
      Component name = s.getDisplayName(minecraft.player);
      Component mod = Component.literal(Names.mod(s.getSpellResource().getNamespace()));
      // The mod name may take at most half the row; the spell name is cut to what remains after it
      // and the icon.
      int modW = Math.min(font.width(mod), vw / 2);
      g.drawString(font, font.plainSubstrByWidth(name.getString(), vw - modW - 22),
          vx + 14, y + 2, BookTheme.text(), false);
      g.drawString(font, font.plainSubstrByWidth(mod.getString(), modW),
          vx + vw - modW - 4, y + 2, BookTheme.dim(), false);
      String id = s.getSpellId();
      hits.add(new Hit(vx, y, vw, 12, false, () -> addSpell(id)));
    }
    if (list.isEmpty()) g.drawString(font, Component.translatable("spell_atlas.build.editor.no_match"),
        vx + 2, listY + 2, BookTheme.dim(), false);
    if (list.size() > rows) {
      int barH = Math.max(12, listH * rows / list.size());
      int barY = listY + (listH - barH) * pickScroll / Math.max(1, list.size() - rows);
      g.fill(vx + vw + 1, barY, vx + vw + 3, barY + barH, BookTheme.line());
    }
  }

  /**
   * Like place, but always visible, because the search row sits at the view top and never scrolls.
   */
  private void placeShown(EditBox b, int x, int y, int w, GuiGraphics g, int mx, int my, float pt) {
    b.setX(x); b.setY(y); b.setWidth(w); b.visible = true; b.render(g, mx, my, pt);
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    // Scans newest first, so the element drawn last wins where rectangles overlap. Hits that are
    // not fixed count only inside the view.
    for (int i = hits.size() - 1; i >= 0; i--) {
      Hit h = hits.get(i);
      if (inside(mx, my, h.x(), h.y(), h.w(), h.h())
          && (h.fixed() || inside(mx, my, vx, vy, vw, vh))) {
        minecraft.getSoundManager().play(SimpleSoundInstance
            .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        h.action().run();
        return true;
      }
    }
    // A click outside the view that hit nothing clears focus and is consumed.
    if (!inside(mx, my, vx, vy, vw, vh)) { setFocused(null); return true; }
    return super.mouseClicked(mx, my, button);
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
    // The picker moves 3 entries per wheel notch; the form moves 14 pixels and is clamped with the
    // last measured height.
    if (picking) pickScroll -= (int) Math.signum(scrollY) * 3;
    else scroll = Mth.clamp(scroll - (int) (Math.signum(scrollY) * 14), 0, Math.max(0, contentH - vh));
    return true;
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    if (keyCode == 256 && picking) { picking = false; return true; }   // ESC backs out first
    return super.keyPressed(keyCode, scanCode, modifiers);             // then closes the editor
  }

  @Override
  public void onClose() { minecraft.setScreen(parent); }

  @Override
  public boolean isPauseScreen() { return false; }
}
