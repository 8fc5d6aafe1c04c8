/*
 * Runs a full-screen product menu on a fixed 240 by 299 area: an entry list built from a binary
 * table plus app properties, a centred image or text per entry, and up to two buttons that open a
 * URL. The order needed is loadData, then init, then handleKeys and paint called repeatedly.
 * setKeyFlag collects key bits that handleKeys consumes and clears. handleKeys moves between state
 * 0 (menu), 1 (confirm before platformRequest) and 2 (exit prompt), and changing entries re-runs
 * selectProduct. selectProduct refills the label, button and soft-key fields and the computed Y
 * positions that paint reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class ProductMenuScreen
{
  /**
   * Key bits collected by setKeyFlag since the last handleKeys call; handleKeys clears them once
   * it has acted on them.
   */
  private byte pressedKeys;
  private boolean showSoftKeys;
  private EncodedString leftSoftKey;
  private EncodedString rightSoftKey; 
  private MIDlet midlet;
  public Object[] resources;
  public boolean running;
  private Image productImage;
  private int selectedIndex;
  private int selectedId;
  private String selectedUrl;
  /**
   * Which button has focus: 0 the buy button (texts[10]), 1 the button showing buttonLabel, 2
   * neither, in which case the action keys do nothing.
   */
  private int mode;
  private boolean showBuyButton;
  private boolean showCatButton;
  private String[] productNames;
  private short[] altLabelIds;
  private short[] buttonLabelIds;
  private short[] labelIds;
  public int[] productIndexes;
  private String[] buyUris;
  private String[] catUris;
  /**
   * Set by readAppProperties from MG_Impl: 0 for off or an unrecognised value, 1 static, 2 wap, 3
   * wapstatic.
   */
  public int adMode;
  /**
   * Screen state: 0 the menu, 1 a prompt that launches selectedUrl on key 0x1, 2 a prompt that
   * only key 0x2 leaves.
   */
  private int state;
  private boolean showTopBar;
  private short[] exitPromptLines;
  private short[] buyPromptLines;
  private short[] labelLines;
  private short[] altLabelLines;
  private EncodedString label;
  private EncodedString altLabel;
  private EncodedString buttonLabel;
  private int topBarHeight;
  private int panelWidth;
  /**
   * Counts down from 6 to 0 on each menu paint and shifts the arrows by blinkPhase >> 1 pixels, so
   * they move between 3 and 0.
   */
  private int blinkPhase;
  private int logoY;
  private int arrowY;
  private int labelY;
  private int buyY;
  private int catY;
  private int promptHeight;
  /**
   * Eleven string ids read by loadData and resolved into texts by init; paint and handleKeys pick
   * the texts by fixed index (0 exit prompt, 4 buy prompt, 5 to 8 soft keys, 9 top bar, 10 buy
   * button, 1 to 3 the LOG entry).
   */
  private short[] textIds;
  private EncodedString[] texts;

  public ProductMenuScreen()
  {
    pressedKeys = 0;
    showSoftKeys = true;
    leftSoftKey = null;
    rightSoftKey = null;
    midlet = null;
    resources = null;
    running = true;
    productImage = null;
    selectedIndex = 0;
    selectedId = 0;
    selectedUrl = null;
    mode = 0;
    showBuyButton = true;
    showCatButton = true;
    productNames = null;
    altLabelIds = null;
    buttonLabelIds = null;
    labelIds = null;
    productIndexes = null;
    buyUris = null;
    catUris = null;
    adMode = 0;
    state = 0;
    showTopBar = false;
    exitPromptLines = null;
    buyPromptLines = null;
    labelLines = null;
    altLabelLines = null;
    label = null;
    altLabel = null;
    buttonLabel = null;
    topBarHeight = 0;
    panelWidth = 0;
    blinkPhase = 6;
    logoY = 0;
    arrowY = 0;
    labelY = 0;
    buyY = 0;
    catY = 0;
    promptHeight = 0;
    textIds = new short[11];
    texts = new EncodedString[11];
  }

  /**
   * May return null; selectProduct and paint then switch to the text-only layout built from
   * altLabel.
   */
  public abstract Image loadImage(String name);

  /**
   * loadData must run first: readAppProperties matches names against productNames and the texts
   * use textIds. If no entry is listed, productIndexes is empty and selectProduct(0) throws.
   */
  public final void init()
  {
    // App properties are only read on the first call; later calls keep the same entry list and
    // URLs.
    if (this.productIndexes == null)
      readAppProperties();
    for (int i = 0; i < this.texts.length; i++)
      this.texts[i] = Bootstrap.getCharRun(this.textIds[i], null);
    this.selectedIndex = 0;
    this.running = true;
    this.state = 0;
    // Runs before the prompts are wrapped because it loads resources; resource 0 is loaded again
    // below so the wrapping uses it.
    selectProduct(0);
    Bootstrap.load(this.resources[0]);
    this.exitPromptLines = Bootstrap.wrapLines(this.texts[0], null, 230, (short) 124);
    this.buyPromptLines = Bootstrap.wrapLines(this.texts[4], null, 230, (short) 124);
  }

  public final void handleKeys()
  {
    switch (this.state)
    {
    case 0:
      if (((this.pressedKeys & 0x20) != 0) && (this.productIndexes.length > 0))
      {
        // Stepping back wraps round: with three entries, index 0 becomes 2.
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0)
          this.selectedIndex = (this.productIndexes.length - 1);
        this.selectedId = this.productIndexes[this.selectedIndex];
        selectProduct(this.selectedIndex);
      }
      else
      {
        if (((this.pressedKeys & 0x40) != 0) && (this.productIndexes.length > 0))
        {
          this.selectedIndex += 1;
          // Stepping forward wraps with the modulo: with three entries, index 2 becomes 0.
          this.selectedIndex %= this.productIndexes.length;
          this.selectedId = this.productIndexes[this.selectedIndex];
          selectProduct(this.selectedIndex);
          break;
        }
        // Reached when neither key 0x8 nor 0x10 is pressed, the list is empty or either button is
        // hidden; otherwise either of those keys toggles mode between 0 and 1.
        if ((((this.pressedKeys & 0x8) == 0) && ((this.pressedKeys & 0x10) == 0)) || (this.productIndexes.length <= 0) || (!this.showBuyButton) || (!this.showCatButton))
        {
          // Key 0x2 in the menu only clears running; the code that leaves the menu has to watch
          // that flag.
          if ((this.pressedKeys & 0x2) != 0)
          {
            this.running = false;
            break;
          }
          // Keys 0x1 and 0x4 act on the focused button; with mode 2 nothing changes.
          if (((this.pressedKeys & 0x1) != 0) || ((this.pressedKeys & 0x4) != 0))
            if (this.mode == 0)
            {
              this.selectedUrl = this.buyUris[this.selectedIndex];
              this.leftSoftKey = this.texts[7]; this.rightSoftKey = this.texts[8];
              this.state = 1;
            }
            else if (this.mode == 1)
            {
              // The second button opens the confirmation prompt unless adMode is 1, or adMode is 3
              // with an empty or missing URL for this entry; those cases show the exit prompt with
              // only a right soft key.
              if ((this.adMode != 1) && ((this.adMode != 3) || ((this.catUris[this.selectedIndex] != null) && (this.catUris[this.selectedIndex].compareTo("") != 0))))
              {
                this.leftSoftKey = this.texts[7]; this.rightSoftKey = this.texts[8];
                this.selectedUrl = this.catUris[this.selectedIndex];
                this.state = 1;
              }
              else
              {
                this.leftSoftKey = null; this.rightSoftKey = this.texts[6];
                this.state = 2;
              }
            }
          break;
        }
        // Only reached when both buttons are shown, so toggling never gives focus to a hidden
        // button.
        if (this.mode == 1)
          this.mode = 0;
        else
          this.mode = 1;
      }
      break;
    case 1:
      if ((this.pressedKeys & 0x2) != 0)
      {
        this.leftSoftKey = this.texts[5]; this.rightSoftKey = this.texts[6];
        this.state = 0;
      }
      else if ((this.pressedKeys & 0x1) != 0)
      {
        // If platformRequest or notifyDestroyed throws, the exception is dropped and the screen
        // stays in state 1, so the user can press again or go back with 0x2.
        onBeforeLaunch();
        String url = this.selectedUrl;
        try
        {
          this.midlet.platformRequest(url);
          this.midlet.notifyDestroyed();
        }
        catch (Exception ignored)
        {
        }
      }
      break;
    case 2:
      if ((this.pressedKeys & 0x2) != 0)
      {
        this.leftSoftKey = this.texts[5]; this.rightSoftKey = this.texts[6];
        this.state = 0;
      }
      break;
    }
    // Clearing here makes each press act once, even if several bits arrived between calls.
    this.pressedKeys = 0;
  }

  public final void paint(Graphics g)
  {
    paintBackground(g);
    Bootstrap.setGraphics(g);
    switch (this.state)
    {
    case 0:
      this.blinkPhase -= 1;
      if (this.blinkPhase < 0)
        this.blinkPhase = 6;
      if (this.showTopBar)
      {
        g.setColor(19855);
        Bootstrap.load(this.resources[4]);
        g.fillRect(0, 0, 240, this.topBarHeight);
        Bootstrap.drawText(this.texts[9], 120, 1, Graphics.TOP | Graphics.HCENTER);
      }
      if (this.productImage != null)
      {
        g.drawImage(this.productImage, 120, this.logoY, Graphics.TOP | Graphics.HCENTER);
        if (this.productIndexes.length > 1)
        {
          // With a 160-pixel image, (240 - 160) >> 2 is 20, so the left arrow sits at x 16 and the
          // right at 224, before the blink offset.
          drawLeftArrow(g, (240 - this.productImage.getWidth() >> 2) - 4, this.arrowY);
          drawRightArrow(g, 240 - (240 - this.productImage.getWidth() >> 2) + 4, this.arrowY);
        }
        Bootstrap.load(this.resources[0]);
        Bootstrap.drawLines(this.label, this.labelLines, 1, this.labelLines[0], 120, this.labelY, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        Bootstrap.load(this.resources[0]);
        // Without an image, the wrapped altLabel takes the image's place at logoY, and the label
        // moves 2 pixels lower.
        Bootstrap.drawLines(this.altLabel, this.altLabelLines, 1, this.altLabelLines[0], 120, this.logoY, Graphics.TOP | Graphics.HCENTER);
        Bootstrap.drawLines(this.label, this.labelLines, 1, this.labelLines[0], 120, this.labelY + 2, Graphics.TOP | Graphics.HCENTER);
        if (this.productIndexes.length > 1)
        {
          drawLeftArrow(g, 1, this.arrowY);
          drawRightArrow(g, 239, this.arrowY);
        }
      }
      // Which button is drawn highlighted comes only from mode, so mode must match the visible
      // buttons, as selectProduct arranges.
      if (this.showBuyButton)
        drawButton(g, this.buyY, this.panelWidth, this.texts[10], this.mode == 0);
      if (this.showCatButton)
        drawButton(g, this.catY, this.panelWidth, this.buttonLabel, this.mode == 1);
      break;
    case 1:
      Bootstrap.load(this.resources[0]);
      // The prompt is centered vertically: (299 - promptHeight) >> 1.
      Bootstrap.drawLines(this.texts[4], this.buyPromptLines, 1, this.buyPromptLines[0], 120, 299 - this.promptHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 2:
      Bootstrap.load(this.resources[0]);
      Bootstrap.drawLines(this.texts[0], this.exitPromptLines, 1, this.exitPromptLines[0], 120, 299 - this.promptHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    // Soft keys are anchored by their bottom edge, at 299 plus the line height minus 2, using
    // resource 3.
    if (this.showSoftKeys)
    {
      Bootstrap.load(this.resources[3]);
      if (this.leftSoftKey != null)
        Bootstrap.drawText(this.leftSoftKey, 2, 299 + Bootstrap.getLineHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      if (this.rightSoftKey != null)
        Bootstrap.drawText(this.rightSoftKey, 238, 299 + Bootstrap.getLineHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  public final void setKeyFlag(int keyFlag)
  {
    // The byte cast keeps only the low eight bits of the flag.
    this.pressedKeys = ((byte)(this.pressedKeys | keyFlag));
  }

  /**
   * Layout: byte 0 skipped, byte 1 product count, then per product a length byte and name bytes,
   * then three tables of numProducts shorts (alternative label, button label and label text ids),
   * then 11 shorts for textIds. Counts and lengths are signed bytes, so values above 127 read as
   * negative.
   */
  public final void loadData(byte[] dataBuffer)
  {
    // Example: two products with names of 3 and 4 bytes put the name block at bytes 2 to 10, the
    // three short tables at 11, 15 and 19, and the eleven text ids at 23 to 44.
    int dataP = 0;

    // the product count is stored at offset 1
    dataP++;

    int numProducts = dataBuffer[dataP]; dataP++;

    this.productNames = new String[numProducts];
    this.altLabelIds = new short[numProducts];
    this.buttonLabelIds = new short[numProducts];
    this.labelIds = new short[numProducts];

    for (int i = 0; i < numProducts; i++)
    {
      int nameLength = dataBuffer[dataP]; dataP++;
      this.productNames[i] = new String(dataBuffer, dataP, nameLength);
      dataP += nameLength;
    }

    // Each table holds one two-byte short per product, so the tables follow each other at
    // numProducts << 1 byte steps.
    int buttonLabelTable = dataP + (numProducts << 1);
    int labelTable = buttonLabelTable + (numProducts << 1);
    int textTable = labelTable + (numProducts << 1);

    for (int i = 0; i < numProducts; i++)
    {
      this.altLabelIds[i] = Bootstrap.getShort(dataBuffer, dataP + (i << 1));
      this.buttonLabelIds[i] = Bootstrap.getShort(dataBuffer, buttonLabelTable + (i << 1));
      this.labelIds[i] = Bootstrap.getShort(dataBuffer, labelTable + (i << 1));
    }

    for (int i = 0; i < this.textIds.length; i++)
    {
      this.textIds[i] = Bootstrap.getShort(dataBuffer, textTable + (i << 1));
    }
  }

  protected void paintBackground(Graphics g)
  {
    // Sets the clip as well, so everything painted after this is limited to the 240 by 299 area.
    g.setClip(0, 0, 240, 299);
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 299);
  }

  protected void onBeforeLaunch()
  {
  }

  public final void readAppProperties()
  {
    this.midlet = Bootstrap.midlet;
    // Only the exact value off or a missing property gives adMode 0 here; other values are
    // compared in lower case, and an unmatched one returns before any entry is built.
    String productProperty = this.midlet.getAppProperty("MG_Impl");
    if ((productProperty == null) || (productProperty.equals("off")))
    {
      this.adMode = 0;
    }
    else
    {
      if (productProperty.toLowerCase().equals("static"))
      {
        this.adMode = 1;
      }
      else
      {
        if (productProperty.toLowerCase().equals("wap"))
        {
          this.adMode = 2;
        }
        else if (productProperty.toLowerCase().equals("wapstatic"))
        {
          this.adMode = 3;
        }
        else {
          this.adMode = 0;
          return;
        }
      }

      // MG_PRODUCTS is a comma-separated list; names match productNames exactly, with no trimming,
      // and the name LOG adds an entry with no product.
      productProperty = this.midlet.getAppProperty("MG_PRODUCTS");
      if ((productProperty == null) || (productProperty.length() == 0))
      {
        this.adMode = 0;
      }
      else
      {
        // first pass counts the listed entries that are known products or LOG
        int count = 0;
        int lastComma = -1;
        int comma;
        do
        {
          comma = productProperty.indexOf(',', lastComma + 1);
          String productName = comma == -1 ? productProperty.substring(lastComma + 1) : productProperty.substring(lastComma + 1, comma);
          lastComma = comma;

          // LOG counts even when productNames has no such name; any other name counts only if it
          // is a known product.
          if (!productName.equals("LOG"))
          {
            boolean knownProduct = false;
            for (int i = 0; i < this.productNames.length; i++)
            {
              if (this.productNames[i].equals(productName))
              {
                knownProduct = true;
                break;
              }
            }
            if (knownProduct)
              count++;
          }
          else
          {
            count++;
          }
        } while (comma != -1);
        // Arrays are still built with length zero here, so the empty-list case in init applies.
        if (count == 0)
        {
          this.adMode = 0;
        }
        // The second pass walks the same list and fills only as many slots as the first pass
        // counted.
        this.productIndexes = new int[count]; this.buyUris = new String[count]; this.catUris = new String[count];

        lastComma = -1;
        for (int i = 0; i < this.productIndexes.length; i++)
        {
          comma = productProperty.indexOf(',', lastComma + 1);
          String productName = comma == -1 ? productProperty.substring(lastComma + 1) : productProperty.substring(lastComma + 1, comma);

          if (!productName.equals("LOG"))
          {
            this.productIndexes[i] = -2;
            this.buyUris[i] = null;
            this.catUris[i] = null;

            for (int j = 0; j < this.productNames.length; j++)
            {
              if (this.productNames[j].equals(productName))
              {
                this.productIndexes[i] = j;
                this.buyUris[i] = this.midlet.getAppProperty("MG_BUYURI_" + productName);
                this.catUris[i] = this.midlet.getAppProperty("MG_CATURI_" + productName);
                if (this.buyUris[i] != null)
                  this.buyUris[i] = this.buyUris[i].trim();
                // MG_BUYURI_ and MG_CATURI_ values are trimmed when present and stay null when
                // absent.
                if (this.catUris[i] == null) break;
                this.catUris[i] = this.catUris[i].trim(); break;
              }
            }
            // unknown products are skipped without using a slot
            if (this.productIndexes[i] == -2)
            {
              // An unknown name leaves -2, so the slot is refilled by the next name: with A,X,LOG
              // and X unknown, slot 0 is A and slot 1 is LOG.
              i--;
            }
          }
          else
          {
            // -1 marks the LOG entry; selectProduct then loads the image named LOG and uses texts
            // 1 to 3.
            this.productIndexes[i] = -1;
            this.buyUris[i] = null;
            this.catUris[i] = this.midlet.getAppProperty("MG_CATURI_LOG");
            if (this.catUris[i] != null)
            {
              this.catUris[i] = this.catUris[i].trim();
            }
          }
          lastComma = comma;
        }
      }
    }
  }

  private void selectProduct(int index)
  {
    this.selectedId = this.productIndexes[index];

    if (this.selectedId != -1)
    {
      this.productImage = loadImage(this.productNames[this.selectedId]);
      this.label = Bootstrap.getCharRun(this.labelIds[this.selectedId], null);
      this.buttonLabel = Bootstrap.getCharRun(this.buttonLabelIds[this.selectedId], null);
      this.altLabel = Bootstrap.getCharRun(this.altLabelIds[this.selectedId], null);

      // With adMode 0 none of these cases run, so button visibility and mode keep the values from
      // the previous selection.
      switch (this.adMode)
      {
      case 1:
        this.showBuyButton = false; this.showCatButton = true;
        this.mode = 1;
        break;
      case 2:
        // wap mode shows each button only when its URL is non-empty; with neither, mode 2 leaves
        // no button focused.
        this.showBuyButton = ((this.buyUris[index] != null) && (this.buyUris[index].compareTo("") != 0));
        this.showCatButton = ((this.catUris[index] != null) && (this.catUris[index].compareTo("") != 0));
        if (this.showBuyButton)
        {
          this.mode = 0;
        }
        else if (this.showCatButton)
        {
          this.mode = 1;
        }
        else {
          this.mode = 2;
        }
        break;
      case 3:
        this.showCatButton = true;
        if ((this.buyUris[index] != null) && (this.buyUris[index].compareTo("") != 0))
        {
          this.showBuyButton = true;
          this.mode = 0;
        }
        else
        {
          this.showBuyButton = false;
          this.mode = 1;
        }
      }
    }
    else
    {
      this.productImage = loadImage("LOG");
      this.label = this.texts[1]; this.buttonLabel = this.texts[2]; this.altLabel = this.texts[3];
      this.showBuyButton = false;
      // The LOG entry hides its second button only in wap mode with no MG_CATURI_LOG; otherwise it
      // shows it focused even if the URL is missing.
      if ((this.adMode == 2) && ((this.catUris[index] == null) || (this.catUris[index].compareTo("") == 0)))
      {
        this.showCatButton = false;
        this.mode = 2;
      }
      else
      {
        this.showCatButton = true;
        this.mode = 1;
      }
    }

    // With no focused button, the left soft key is hidden because no action is possible.
    if (this.mode != 2)
    {
      this.leftSoftKey = this.texts[5];
    }
    else
    {
      this.leftSoftKey = null;
    }

    this.rightSoftKey = this.texts[6];

    // lay out buttons, label and logo from the bottom of the screen upwards
    int dimY = 299;
    this.panelWidth = 192;
    this.promptHeight = 0;

    if (this.showSoftKeys)
    {
      Bootstrap.load(this.resources[3]);
      // The spacing minus the line height of the loaded resource is used everywhere as the height
      // of one text row.
      this.promptHeight = (Bootstrap.getSpacing() - Bootstrap.getLineHeight());
      dimY -= this.promptHeight;
    }

    dimY -= 2;

    if (this.showCatButton)
    {
      dimY -= 5;

      if (this.mode == 1)
      {
        Bootstrap.load(this.resources[2]);
      }
      else
      {
        Bootstrap.load(this.resources[1]);
      }
      // Each button's row height is measured with the resource it will be drawn with, so a focused
      // button can differ in height from an unfocused one.
      dimY -= Bootstrap.getSpacing() - Bootstrap.getLineHeight();
      this.catY = dimY;

      // Button width is the label text plus 6-pixel margins on both sides plus room for the
      // selection triangle; the panel grows if this exceeds 192.
      int width = Bootstrap.measureWidth(this.buttonLabel) + 6 + (Bootstrap.getSpacing() - Bootstrap.getLineHeight()) + 6;

      if (width > this.panelWidth)
      {
        this.panelWidth = width;
      }

    }

    if (this.showBuyButton)
    {
      dimY -= 5;

      if (this.mode == 0)
      {
        Bootstrap.load(this.resources[2]);
      }
      else
      {
        Bootstrap.load(this.resources[1]);
      }
      dimY -= Bootstrap.getSpacing() - Bootstrap.getLineHeight();
      this.buyY = dimY;

      int width = Bootstrap.measureWidth(this.texts[10]) + 6 + (Bootstrap.getSpacing() - Bootstrap.getLineHeight()) + 6;

      if (width > this.panelWidth)
      {
        this.panelWidth = width;
      }

    }

    // With both buttons, the buy button moves 2 more pixels up to leave a gap above the other
    // button.
    if ((this.showBuyButton) && (this.showCatButton))
    {
      dimY -= 2;
      this.buyY = dimY;
    }
    dimY -= 2;

    Bootstrap.load(this.resources[0]);
    this.labelLines = Bootstrap.wrapLines(this.label, null, 230, (short) 124);

    if (this.productImage != null)
    {
      // Precedence makes this lines times spacing, minus one line height: with one line, spacing
      // 20 and line height 6, the label takes 14 pixels.
      dimY -= this.labelLines[0] * Bootstrap.getSpacing() - Bootstrap.getLineHeight();
      this.labelY = dimY;
      dimY -= this.productImage.getHeight();
      this.logoY = dimY;
      this.arrowY = (this.logoY + (this.productImage.getHeight() >> 1));
    }
    else
    {
      this.altLabelLines = Bootstrap.wrapLines(this.altLabel, null, 192, (short) 124);
      dimY -= this.labelLines[0] * Bootstrap.getSpacing();
      this.labelY = dimY;
      dimY -= Bootstrap.getSpacing();
      this.logoY = dimY;
      // The arrows are centred on the single row of alternative text instead of on an image.
      this.arrowY = (this.logoY + (Bootstrap.getSpacing() - Bootstrap.getLineHeight() >> 1));
    }

    dimY--;

    Bootstrap.load(this.resources[4]);
    // The top bar is one text row of resource 4 plus one pixel above and one below, and it is
    // dropped when too little height is left.
    this.topBarHeight = (1 + (Bootstrap.getSpacing() - Bootstrap.getLineHeight()) + 1);

    if (dimY >= this.topBarHeight)
    {
      this.showTopBar = true;
      dimY -= this.topBarHeight;
    }
    else
    {
      this.showTopBar = false;
    }

    // spread the remaining free space between the elements
    if (dimY > 0)
    {
      // Example: with 110 pixels left, mid is 33 and each rest is 27, so the image and arrows move
      // up 77, the label 50 and both buttons 23, giving gaps between the blocks.
      int mid = dimY * 3 / 10;
      int rest1 = dimY >> 2;
      int rest2 = dimY >> 2;

      this.logoY -= dimY - mid;
      this.arrowY -= dimY - mid;
      this.labelY -= dimY - mid - rest1;
      this.buyY -= dimY - mid - rest1 - rest2;
      this.catY -= dimY - mid - rest1 - rest2;
    }
  }

  private void drawLeftArrow(Graphics g, int x, int y)
  {
    // The shift uses the current blink phase, so the arrow drifts between 3 and 0 pixels from x.
    x += (this.blinkPhase >> 1);

    g.setColor(19855);

    // Vertical lines of growing height fill a triangle whose point is at x and whose base is 8
    // pixels to the right; the lines below draw its outline.
    for (int i = 0; i <= 8; i++)
      g.drawLine(x + i, y - i, x + i, y + i);
    g.setColor(7314887);
    g.drawLine(x, y, x + 8, y - 8);
    g.drawLine(x, y, x + 8, y + 8);
    g.drawLine(x + 8, y - 8, x + 8, y + 8);
  }

  private void drawRightArrow(Graphics g, int x, int y)
  {
    x -= (this.blinkPhase >> 1);

    g.setColor(19855);

    for (int i = 0; i <= 8; i++)
      g.drawLine(x - i, y - i, x - i, y + i);
    g.setColor(7314887);
    g.drawLine(x, y, x - 8, y - 8);
    g.drawLine(x, y, x - 8, y + 8);
    g.drawLine(x - 8, y - 8, x - 8, y + 8);
  }

  private void drawButton(Graphics g, int top, int width, EncodedString label, boolean selected)
  {
    // A triangle marks focus only when the focused and unfocused resources are the same object,
    // because the text would otherwise look the same.
    boolean checked = false;

    if (selected)
    {
      Bootstrap.load(this.resources[2]);
      // same font for both states: mark the selection with a triangle instead
      if (this.resources[2] == this.resources[1])
        checked = true;
    }
    else
    {
      Bootstrap.load(this.resources[1]);
    }

    // Button height is one text row plus 3 pixels above and 2 below; left centres the given width
    // on the 240-pixel screen.
    int iconSize = Bootstrap.getSpacing() - Bootstrap.getLineHeight();
    int height = 3 + iconSize + 2;
    int left = 240 - width >> 1;

    g.setColor(0);
    // The black fill one pixel wider and taller than the coloured fill leaves a dark edge on the
    // right and bottom, while the two lines below give a light edge on the top and left.
    g.fillRect(left, top, width, height);

    g.setColor(19855);
    g.fillRect(left, top, width - 1, height - 1);

    g.setColor(7314887);
    g.drawLine(left + 1, top + 1, left + width - 2, top + 1);
    g.drawLine(left + 1, top + 1, left + 1, top + height - 3);

    if (checked)
    {
      g.setColor(16777215);

      // width and height are reused here as the triangle's apex X and centre Y, and iconSize as
      // its half-height.
      width = left + (iconSize >> 1) + 3; 
      height = top + (height >> 1);
      iconSize = (iconSize >> 1) - 1;
      for (int i = 0; i <= iconSize; i++) {
        g.drawLine(width - i, height - i, width - i, height + i);
      }

    }

    // The label is always centred on the screen, not on the button, which lines up because the
    // button is centred too.
    Bootstrap.drawText(label, 120, top + 2, Graphics.TOP | Graphics.HCENTER);
  }
}
