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

	public BuildMenu(MapScreen paramMapScreen) {
		this.game = paramMapScreen;
		this.visible = false;
	}

	public void paint(Graphics paramGraphics) {
		if (!this.visible)
			return;
		paramGraphics.drawImage(this.panelImage, 147, 179, 3);
		for (int i = 0; i < 4; i++) {
			// Action byte: 0 hides the slot, 1 is enabled, 2 is shown greyed.
			switch ((this.actionMask >> (i << 3)) & 0xFF) {
			case 0:
				continue;
			case 1:
				paramGraphics.setColor(14548991);
				break;
			case 2:
				paramGraphics.setColor(5658456);
				break;
			default:
				break;
			}
			int j = iconCodes[this.stateIndex] >> (i << 3) & 0xFF;
			// Icon codes below 4 draw nothing. Code j uses the 11-pixel row (j-4) of iconSheet, so
			// code 6 starts at y 22.
			if (j >= 4)
				GameView.drawClippedImage(paramGraphics, this.iconSheet, 120 + ((471600682 >> (i << 3)) & 0xFF) - 12,
						155 + ((35787282 >> (i << 3)) & 0xFF), 0, (j - 4) * 11, 23, 11);
		}
	}

	public void select(Sprite paramSprite) {
		// Only sprites in phase 0 open the menu.
		if (paramSprite.phase != 0)
			return;
		this.selected = paramSprite;
		setStateIndex(Sprite.menuTable[this.selected.type]);
	}

	public void setStateIndex(int paramInt) {
		this.stateIndex = paramInt;
		int i = iconCodes[this.stateIndex];
		int j = this.selected.side.occupiedMask;
		this.actionMask = 0;
		// 找出第一个在 fuse 中置位的图标位
		int k;
		// k ends at the first slot whose icon bit is set in fuse. If none is set, k is 4, and that
		// tests bit 4 of each slotBits byte.
		for (k = 0; k < 4 && (1 << getIcon(k - 4) & this.selected.fuse) == 0; k++)
			;
		for (int m = 0; m < 4; m++) {
			int n = i >> (m << 3) & 0xFF;
			// A slot is offered only if its icon is 4 or more and the bit of the building type the
			// icon requires is present in the map's occupiedMask.
			if ((n < 4) || (((1 << requiredTypes[n]) & j) <= 0))
				continue;
			if (((slotBits[this.stateIndex] >> (m << 3)) & 0xFF & (1 << k)) > 0) {
				this.actionMask |= (1 << (m << 3));
			} else {
				this.actionMask |= (2 << (m << 3));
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

	public int getIcon(int paramInt) {
		paramInt += 4;
		return iconCodes[this.stateIndex] >> (paramInt << 3) & 0xFF;
	}

	public int getAction(int paramInt) {
		paramInt += 4;
		return this.actionMask >> (paramInt << 3) & 0xFF;
	}

	public int getNextState(int paramInt) {
		paramInt += 4;
		return nextStates[this.stateIndex] >> (paramInt << 3) & 0xFF;
	}

	public void onSlotPressed(int paramInt) {
		int i = this.slotActions[paramInt];
		paramInt = getIcon(i);
		int j = getAction(i);
		if ((paramInt < 4) || (j != 1))
			return;
		j = getNextState(i);
		// A nonzero next-state byte is another state index, so the menu switches to that page
		// instead of running the action.
		if (j > 0) {
			setStateIndex(j);
		} else {
			runAction(paramInt);
		}
	}

	private void runAction(int paramInt) {
		switch (paramInt) {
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

	private void openMode(int paramInt) {
		this.game.selectedBuild = paramInt;
		this.game.setState(3);
		this.game.canBuild = false;
		hide();
	}

	private void buildUnit(int paramInt) {
		if (!selected.side.hasRoomFor(Sprite.populationTable[paramInt])) {
			this.game.view.setInfo("已到人口上限", "确定", "", 2);
			return;
		}
		int i = selected.side.findSpawnSlot(selected);
		if (i < 0)
			return;
		// i is (row << 8) + column. The unit is placed at the tile centre, so 0x0305 gives x 88
		// and y 56.
		selected.side.addUnit(paramInt, ((i & 0xFF) << 4) + 8, ((i >> 8) << 4) + 8);
		hide();
	}

	/**
	 * Stream layout: paramInt2 required-type bytes, then paramInt1 records of three ints (icons,
	 * next states, slot bits). A failed read is swallowed.
	 */
	public static void loadData(int paramInt1, int paramInt2, DataInputStream paramDataInputStream) {
		stateCount = paramInt1;
		iconCount = paramInt2;
		requiredTypes = new byte[paramInt2];
		iconCodes = new int[paramInt1];
		nextStates = new int[paramInt1];
		slotBits = new int[paramInt1];
		try {
			paramDataInputStream.readFully(requiredTypes);
			for (int i = 0; i < paramInt1; i++) {
				iconCodes[i] = paramDataInputStream.readInt();
				nextStates[i] = paramDataInputStream.readInt();
				slotBits[i] = paramDataInputStream.readInt();
			}
		} catch (Exception localException) {
		}
	}
}
