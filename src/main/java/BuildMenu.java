import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu for one selected sprite. Each int in the tables packs four slots, with one byte per slot
 * and slot i in bits 8*i..8*i+7.
 */
public class BuildMenu {
	public boolean visible; // 是否可见
	private Sprite selected;
	public int stateIndex;
	public int actionMask;
	public Image panelImage;
	public Image iconSheet;
	public MapScreen game;
	/**
	 * Offsets passed to getIcon, getAction and getNextState. -4..-1 pick slots 0..3. 0 also picks
	 * slot 0, because Java masks an int shift of 32 down to 0.
	 */
	private int[] slotActions = { 0, -1, -3, 0, 0, -4, -2 };
	private static int stateCount;
	private static int iconCount;
	private static byte[] requiredTypes;
	private static int[] iconCodes;
	private static int[] nextStates;
	private static int[] slotBits;

	public BuildMenu(MapScreen game) {
		this.game = game;
		this.visible = false;
	}

	public void paint(Graphics g) {
		if (!this.visible)
			return;
		g.drawImage(this.panelImage, 147, 179, 3);
		for (int slot = 0; slot < 4; slot++) {
			// Action byte: 0 hides the slot, 1 is enabled, 2 is shown greyed.
			switch ((this.actionMask >> (slot << 3)) & 0xFF) {
			case 0:
				continue;
			case 1:
				g.setColor(0xddffff);
				break;
			case 2:
				g.setColor(0x565758);
				break;
			default:
				break;
			}
			int icon = iconCodes[this.stateIndex] >> (slot << 3) & 0xFF;
			// Icon codes below 4 draw nothing. An icon uses the 11-pixel row (icon-4) of iconSheet,
			// so code 6 starts at y 22.
			if (icon >= 4)
				GameView.drawClippedImage(g, this.iconSheet, 120 + ((471600682 >> (slot << 3)) & 0xFF) - 12,
						155 + ((35787282 >> (slot << 3)) & 0xFF), 0, (icon - 4) * 11, 23, 11);
		}
	}

	public void select(Sprite sprite) {
		// Only sprites in phase 0 open the menu.
		if (sprite.phase != 0)
			return;
		this.selected = sprite;
		setStateIndex(Sprite.menuTable[this.selected.type]);
	}

	public void setStateIndex(int index) {
		this.stateIndex = index;
		int icons = iconCodes[this.stateIndex];
		int occupied = this.selected.side.occupiedMask;
		this.actionMask = 0;
		// 找出第一个在 fuse 中置位的图标位
		int firstSlot;
		// firstSlot ends at the first slot whose icon bit is set in fuse. If none is set,
		// firstSlot is 4, and that tests bit 4 of each slotBits byte.
		for (firstSlot = 0; firstSlot < 4 && (1 << getIcon(firstSlot - 4) & this.selected.fuse) == 0; firstSlot++)
			;
		for (int slot = 0; slot < 4; slot++) {
			int icon = icons >> (slot << 3) & 0xFF;
			// A slot is offered only if its icon is 4 or more and the bit of the building type the
			// icon requires is present in the map's occupiedMask.
			if ((icon < 4) || (((1 << requiredTypes[icon]) & occupied) <= 0))
				continue;
			if (((slotBits[this.stateIndex] >> (slot << 3)) & 0xFF & (1 << firstSlot)) > 0) {
				this.actionMask |= (1 << (slot << 3));
			} else {
				this.actionMask |= (2 << (slot << 3));
			}

		}
		this.visible = true;
	}

	public void hide() {
		this.visible = false;
		if (this.selected != null) {
			this.selected.side.deselectAll();
			this.selected = null;
		}
	}

	public int getIcon(int offset) {
		offset += 4;
		return iconCodes[this.stateIndex] >> (offset << 3) & 0xFF;
	}

	public int getAction(int offset) {
		offset += 4;
		return this.actionMask >> (offset << 3) & 0xFF;
	}

	public int getNextState(int offset) {
		offset += 4;
		return nextStates[this.stateIndex] >> (offset << 3) & 0xFF;
	}

	public void onSlotPressed(int key) {
		int offset = this.slotActions[key];
		int icon = getIcon(offset);
		int action = getAction(offset);
		if ((icon < 4) || (action != 1))
			return;
		int nextState = getNextState(offset);
		// A nonzero next-state byte is another state index, so the menu switches to that page
		// instead of running the action.
		if (nextState > 0) {
			setStateIndex(nextState);
		} else {
			runAction(icon);
		}
	}

	private void runAction(int icon) {
		switch (icon) {
		case 6:
			openMode(6);
			break;
		case 5:
			openMode(4);
			break;
		case 7:
			this.game.view.setInfo("要卖掉该建筑吗?", "确定", "取消", 1);
			break;
		case 8:
			openMode(7);
			break;
		case 9:
			buildUnit(8);
			break;
		case 10:
			buildUnit(9);
			break;
		case 11:
			buildUnit(10);
			break;
		case 12:
			buildUnit(11);
			break;
		case 13:
			openMode(1);
			break;
		case 14:
			openMode(3);
			break;
		case 15:
			openMode(5);
			break;
		case 16:
			openMode(2);
			break;
		}
	}

	public void confirm() {
		((Building) this.selected).sell();
		hide();
	}

	private void openMode(int type) {
		this.game.selectedBuild = type;
		this.game.setState(3);
		this.game.canBuild = false;
		hide();
	}

	private void buildUnit(int type) {
		if (!selected.side.hasRoomFor(Sprite.populationTable[type])) {
			this.game.view.setInfo("已到人口上限", "确定", "", 2);
			return;
		}
		int slot = selected.side.findSpawnSlot(selected);
		if (slot < 0)
			return;
		// slot is (row << 8) + column. The unit is placed at the tile centre, so 0x0305 gives x 88
		// and y 56.
		selected.side.addUnit(type, ((slot & 0xFF) << 4) + 8, ((slot >> 8) << 4) + 8);
		hide();
	}

	/**
	 * Stream layout: icons required-type bytes, then states records of three ints (icons, next
	 * states, slot bits). A failed read is swallowed.
	 */
	public static void loadData(int states, int icons, DataInputStream stream) {
		stateCount = states;
		iconCount = icons;
		requiredTypes = new byte[icons];
		iconCodes = new int[states];
		nextStates = new int[states];
		slotBits = new int[states];
		try {
			stream.readFully(requiredTypes);
			for (int i = 0; i < states; i++) {
				iconCodes[i] = stream.readInt();
				nextStates[i] = stream.readInt();
				slotBits[i] = stream.readInt();
			}
		} catch (Exception exception) {
		}
	}
}
