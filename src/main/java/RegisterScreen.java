/*
 * A screen for entering a six-digit key. It shows a wrapped instruction text, the serial number
 * and the key being edited, with the selected digit blinking. update moves the selection and
 * changes digits. When isPressed(458754) is true, it stores the key and lets
 * MainCanvas.hasValidSave decide the result. draw shows either the editor or a result message, and
 * 20 frames after a result the screen switches to scene 9.
 */
import javax.microedition.lcdui.Font;

public final class RegisterScreen implements Screen {

	private ScrollMenu layer;
	public int selectedDigit = 0;
	public int keyValue = 0;
	/**
	 * Read with MainCanvas.readInt(16) when the object is built. The key is later written with
	 * index 20.
	 */
	public int serialNumber = MainCanvas.readInt(16);
	public int[] keyDigits = new int[6];
	public boolean registered = false;
	private int buttonX = MainCanvas.viewX + 1;
	/**
	 * Field initialisers run before the constructor body, so this uses the fontHeight in effect
	 * before setFontSize(Font.SIZE_SMALL) below.
	 */
	private int buttonY = MainCanvas.viewY + MainCanvas.viewHeight - FontRenderer.fontHeight;

	private void buildLayer() {
		this.layer = new ScrollMenu(1);

		this.layer.keyMasks = (new int[] {
			4100, 
			0, 
			8448, 
			0, 
			262176, 
			0
		});

		int view_h = MainCanvas.viewHeight - FontRenderer.fontHeight;
		int view_w = MainCanvas.viewWidth;

		// Because view_w equals viewWidth, the two halves cancel and view_x always equals viewX.
		int view_x = MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (view_w >> 1);

		this.layer.setFrames(0, null, new int[] { 0xFF000000, 0, 0, 0 }, 0, null, new int[] { 0xFF000000, 0, 0, 0 }, null, new int[] { 0xFF000000, 0, 0, 0 }, null, 16, 6, 0);
		this.layer.setLayout(FontRenderer.fontHeight - 3, 2, 2, 2, 0, 0, 0);
		this.layer.setFirstItem(-1, 16, 4, 0);

		// These are placeholder entries. update replaces items 1 and 2 on every call.
		this.layer.addItem("a");
		this.layer.addItem("a");

		this.layer.setArea(view_w, view_h);
		this.layer.setOrigin(view_x, 0);

		this.layer.setWrappedText("将这个序列号编辑成短信发送至13900000000会收到一条包含验证码的短信，输入这个验证码就能得到完整的游戏。");

		this.layer.cursor = 0;

	}

	public RegisterScreen() {
		MainCanvas.clearPollState();
		FontRenderer.setFontSize(Font.SIZE_SMALL);
		// If initialized is already set, the flags are cleared and scene 9 is chosen at once, and
		// buildLayer never runs.
		if(MainCanvas.initialized){
			
			MainCanvas.running = false;
			MainCanvas.updateEnabled = false;
			MainCanvas.paintEnabled = false;
			MainCanvas.setScene(9);
			return;
			
		}
		else{
			GameMIDlet.frameDelay = 80;
			MainCanvas.running = true;
			MainCanvas.updateEnabled = true;
			MainCanvas.paintEnabled = true;
			MainCanvas.frameCount = 0;
			this.buildLayer();
		}		
	}

	public final void update() {
		if (this.registered) {
			if (MainCanvas.frameCount >= 20) {
				MainCanvas.setScene(9);
				FontRenderer.setFontSize(Font.SIZE_LARGE);
				return;
			}
		} else {
			if (MainCanvas.isPressed(458754)) {
				// The digits are read as a decimal number, first digit highest, so 1,2,3,4,5,6
				// gives 123456.
				this.keyValue = this.keyDigits[0] * 100000 + this.keyDigits[1] * 10000 + this.keyDigits[2] * 1000 + this.keyDigits[3] * 100 + this.keyDigits[4] * 10 + this.keyDigits[5] * 1;
				
				MainCanvas.writeInt(this.keyValue, 20);
				// The answer from hasValidSave also sets initialized, which draw uses to pick the
				// message.
				boolean saveState = MainCanvas.hasValidSave();
				
				MainCanvas.initialized = saveState;
				this.registered = true;
				// Resetting frameCount starts the 20-frame wait before the scene change.
				MainCanvas.frameCount = 0;

				if (saveState) {
					System.out.println("Thanks For Registed !");
				} else {
					System.out.println("Bad Key Code !");
				}
			}

			if (MainCanvas.isPressed(16384)) {
				// Selection moves through positions 0 to 5 and wraps at either end.
				if (this.selectedDigit > 0) {
					this.selectedDigit--;
				} else {
					this.selectedDigit = 5;
				}
			}
			
			if (MainCanvas.isPressed(32768)) {
				if (this.selectedDigit < 5) {
					this.selectedDigit++;
				} else {
					this.selectedDigit = 0;
				}
			}
			
			if (MainCanvas.isPressed(4096)) {
				// Digits cycle 0 to 9 in both directions, so 9 goes up to 0 and 0 goes down to 9.
				if (this.keyDigits[this.selectedDigit] < 9) {
					this.keyDigits[this.selectedDigit]++;
				} else {
					this.keyDigits[this.selectedDigit] = 0;
				}
			}
			
			if (MainCanvas.isPressed(8192)) {
				if (this.keyDigits[this.selectedDigit] > 0) {
					this.keyDigits[this.selectedDigit]--;
				} else {
					this.keyDigits[this.selectedDigit] = 9;
				}
			}

			// Both lines are rebuilt on every update, which also undoes the underscore that draw
			// put in.
			this.layer.items[1] = new StringBuffer("序列号:").append(this.serialNumber).toString();
			this
					.layer.items[2] = new StringBuffer("验证码:").append(this.keyDigits[0]).append(this.keyDigits[1])
					.append(this.keyDigits[2]).append(this.keyDigits[3]).append(this.keyDigits[4]).append(
							this.keyDigits[5]).toString();

		}
	}

	public final void draw() {
		MainCanvas.clearScreen(0xFFFFFFFF);
		
		if (this.registered) {
			if (MainCanvas.initialized){
				FontRenderer.drawFontText(MainCanvas.graphics, "感谢注册 ！", MainCanvas.viewX + 16, 24, 0xFFFFFF,0x000000, 0x0003DE10);
			}else{
				FontRenderer.drawFontText(MainCanvas.graphics, "验证码错误 ！", MainCanvas.viewX + 16, 24, 0xFFFFFF,0x000000, 0x0003DE10);
			}	
		} 
		else {
			// blink the selected digit by replacing it with an underscore
			if (MainCanvas.frameCount % 8 >= 4) {
				// The digit is hidden for 4 of every 8 frames. The prefix before the digits is 4
				// characters long, so digit 2 sits at index 6.
				StringBuffer strBufer = new StringBuffer(this.layer.items[2]);
				strBufer.setCharAt(4 + this.selectedDigit, '_');
				this.layer.items[2] = strBufer.toString();
			}

			this.layer.draw();
			FontRenderer.drawFontText(MainCanvas.graphics, "1开始", this.buttonX, this.buttonY,-1, -16777216, 0x00015410);
		}
	}
	
}
