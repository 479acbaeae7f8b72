import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public int stage = 1;

  public int level = 1;

  public int ground_y = 70;

  public int frameGate;

  public int subState2;

  public Random rng = new Random();

  public boolean paused2 = false;

  public boolean gameOver2 = false;

  public int phase;

  public int tilesX;

  public int tilesY;

  public Image[] heroFrames = null;

  public Image[] groundFrames = null;

  public Image[] rowExFrames = null;

  public Image[] portFrames = new Image[2];

  private int[] heroPos = new int[2];

  private int[] cameraPos = new int[2];

  public int[][] enemyData = null;

  public int[][] sprites = null;

  public int spriteCount = 0;

  public int[][] eCells;

  public int[][] bgData;

  public int[][] bg2Data;

  public int[][] specialBg;

  public int BGW;

  public int BGH;

  public int[][] mapCells;

  public int[][] mapLayer2;

  public int[][] mapLayer3;

  public int mapW;

  public int mapH;

  public boolean Nightmare = false;

  public int[] bgStripeColors;

  public int[] bgStripeColors2;

  public byte heroFinishAction;

  public int heroFinishActionCnt;

  private static final int ENGINE_TILE_SIZE = 23;

  private static final int SPRITE_WIDTH = 12;

  private static final int SPRITE_HEIGHT = 9;

  // action: 1 = up, 2 = down, 3 = left, 4 = right
  private boolean upperTileIsBlock(int[] pos, int hLenth, int vHeight, int mar, int mar2, int action, int currentStatus)
  {
    // Checks whether the move by (mar, mar2) in direction action would stand on a blocking tile. A
    // move that leaves the map in x, rises above y = -96 or drops past the map bottom counts as
    // not blocked, as does a call with no eCells.
    if(pos[0] + mar > tilesX*ENGINE_TILE_SIZE-hLenth) return false;
    if(pos[0] + mar < 0) return false;
    if(pos[1] + mar2 < -96) return false;
    if(pos[1] + mar2 > tilesY*ENGINE_TILE_SIZE-vHeight) return false;
    if(eCells == null) return false;

    int symTop =-1;
    int symLeft = -1;
    int symRight = -1;
    int symBottom = -1;

    int total;
    int mul;
    int num = 0;
    int times;
    int collGrd = -1;
    switch(action)
    {
      case 1:
        symTop = (pos[1] + mar2) / ENGINE_TILE_SIZE;
        symLeft = pos[0] / ENGINE_TILE_SIZE;

        symBottom = pos[1] / ENGINE_TILE_SIZE;
        symRight = (pos[0] + hLenth) / ENGINE_TILE_SIZE;
        // Right and bottom edges are exclusive, so an edge lying exactly on a tile boundary
        // belongs to the tile before it. Example: x = 46 and hLenth = 23 give 69 / 23 = 3 with 69
        // % 23 == 0, so only column 2 is scanned.
        if((pos[0] + hLenth) % ENGINE_TILE_SIZE == 0) symRight -= 1;
        if(pos[1] % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      case 2:
        symTop = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        symLeft = pos[0] / ENGINE_TILE_SIZE;

        symBottom = (pos[1] + mar2 + vHeight) / ENGINE_TILE_SIZE;
        symRight = (pos[0] + hLenth) / ENGINE_TILE_SIZE;
        if((pos[0] + hLenth) % ENGINE_TILE_SIZE == 0) symRight -= 1;
        if((pos[1] + mar2 + vHeight) % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      case 3:
        symTop = pos[1] / ENGINE_TILE_SIZE;
        symLeft = (pos[0] + mar) / ENGINE_TILE_SIZE;

        symBottom = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        symRight = pos[0] / ENGINE_TILE_SIZE;
        if((pos[0]) % ENGINE_TILE_SIZE == 0) symRight -= 1;
        if((pos[1] + vHeight) % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      case 4:
        symTop = pos[1] / ENGINE_TILE_SIZE;
        symLeft = (pos[0] + hLenth) / ENGINE_TILE_SIZE;

        symBottom = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        symRight = (pos[0] + hLenth + mar) / ENGINE_TILE_SIZE;
        if((pos[0] + hLenth + mar) % ENGINE_TILE_SIZE == 0) symRight -= 1;
        if((pos[1] + vHeight) % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      default:
        break;
    }
    // An action outside 1..4 leaves all bounds at -1 and ends here with false. Integer division
    // truncates toward zero, so a y from -22 to -1 still maps to row 0; only bounds computed below
    // zero are rejected.
    if(symTop < 0 || symLeft < 0 || symBottom < 0 || symRight < 0)
    {
      return false;
    }

    // mul is the number of rows in the swept box, total the number of columns.
    mul = Math.abs(symBottom-symTop + 1);
    total = Math.abs(symRight-symLeft + 1);

    int cx=0;
    int cy=0;

    switch(action)
    {
      case 1:
        num = mul*total - 1;
        times = -1;
        break;

      case 2:
        num = 0;
        times = 1;
        break;

      case 3:
        num = mul*total - 1;
        times = -1;
        break;

      case 4:
        num = 0;
        times = 1;
        break;

      default:
        num = 0;
        times = 0;
        break;
    }
    // Up and left start from the last cell and count down, down and right from cell 0, so the
    // cells nearest the current position are visited first. Left and right walk column by column
    // (num % mul picks the row), up and down row by row.
    for (int i = 0; i < mul*total; i++)
    {
      if(action == 3 || action == 4)
      {
        cx = symTop+num % mul;
        cy = symLeft+num / mul;
      }
      else
      {
        cx = symTop+num / total;
        cy = symLeft+num % total;
      }

      switch(stage)
      {
        case 2:
          if(currentStatus == 0 && action == 2
              && ((byte) (eCells[cx][cy] >> 8) == 1 || (byte) (eCells[cx][cy] >> 8) == 4))
          {
            // Only a downward move with currentStatus 0 can set collGrd, so the method returns
            // true for action 2 alone. Stage 2 reads bits 8-15 of the cell, stage 1 the low byte.
            collGrd = 0;
          }
          break;
        case 1:
          if(currentStatus == 0 && action == 2
              && ((byte) eCells[cx][cy] == 16 || (byte) eCells[cx][cy] == 17))
          {
            collGrd = 0;
          }
          break;
        default:
          break;
      }

      if(collGrd != -1)
      {
        switch(action)
        {
          case 1:
            return true;
          case 2:
            return true;
          case 3:
            return true;
          case 4:
            return true;
          default:
            break;
        }
        break;
      }

      num += times;
    }
    return false;
  }

  /**
   * Returns 0 or 2 when moving right into a tile (bits 8-15 equal 3 or 4, or bits 24-31 equal 16),
   * 1 when moving up into low byte 8, 3 when moving down into low byte 2 or 3, and -1 otherwise or
   * when out of range. The first matching cell in scan order decides.
   */
  private int isCoin(int[] pos, int hLenth, int vHeight, int mar, int mar2, int action)
  {
    if(pos[0] + mar > tilesX*ENGINE_TILE_SIZE-hLenth) return -1;
    if(pos[0] + mar < 0) return -1;
    if(pos[1] + mar2 < -96) return -1;
    if(pos[1] + mar2 > tilesY*ENGINE_TILE_SIZE-vHeight) return -1;
    if(eCells == null) return -1;

    int symTop =-1;
    int symLeft = -1;
    int symRight = -1;
    int symBottom = -1;

    int total;
    int mul;
    int num = 0;
    int times;
    switch(action)
    {
      case 1:
        symTop = (pos[1] + mar2) / ENGINE_TILE_SIZE;
        symLeft = pos[0] / ENGINE_TILE_SIZE;

        symBottom = pos[1] / ENGINE_TILE_SIZE;
        symRight = (pos[0] + hLenth) / ENGINE_TILE_SIZE;

        if((pos[0] + hLenth) % ENGINE_TILE_SIZE == 0) symRight -= 1;
        if(pos[1] % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      case 2:
        symTop = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        symLeft = pos[0] / ENGINE_TILE_SIZE;

        symBottom = (pos[1] + mar2 + vHeight) / ENGINE_TILE_SIZE;
        symRight = (pos[0] + hLenth) / ENGINE_TILE_SIZE;
        if((pos[0] + hLenth) % ENGINE_TILE_SIZE == 0) symRight -= 1;

        if((pos[1] + mar2 + vHeight) % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      case 3:
        symTop = pos[1] / ENGINE_TILE_SIZE;
        symLeft = (pos[0] + mar) / ENGINE_TILE_SIZE;

        symBottom = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        symRight = pos[0] / ENGINE_TILE_SIZE;
        if((pos[0]) % ENGINE_TILE_SIZE == 0) symRight -= 1;

        if((pos[1] + vHeight) % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      case 4:
        symTop = pos[1] / ENGINE_TILE_SIZE;
        symLeft = (pos[0] + hLenth) / ENGINE_TILE_SIZE;

        symBottom = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        symRight = (pos[0] + hLenth + mar) / ENGINE_TILE_SIZE;

        if((pos[0] + hLenth + mar) % ENGINE_TILE_SIZE == 0) symRight -= 1;

        if((pos[1] + vHeight) % ENGINE_TILE_SIZE == 0) symBottom -= 1;
        break;

      default:
        break;
    }

    if(symTop < 0 || symLeft < 0 || symBottom < 0 || symRight < 0)
    {
      return -1;
    }

    mul = Math.abs(symBottom-symTop + 1);
    total = Math.abs(symRight-symLeft + 1);
    switch(action)
    {
      case 1:
        num =  mul*total - 1;
        times = -1;
        break;

      case 2:
        num = 0;
        times = 1;
        break;

      case 3:
        num = mul*total - 1;
        times = -1;
        break;

      case 4:
        num = 0;
        times = 1;
        break;

      default:
        num = 0;
        times = 0;
        break;
    }

    int cx;
    int cy;
    for (int i = 0; i < mul*total; i++)
    {
      if(action == 3 || action == 4)
      {
        cx = symTop+num % mul;
        cy = symLeft+num / mul;
      }
      else
      {
        cx = symTop+num / total;
        cy = symLeft+num % total;
      }

      if(action == 4)
      {
        // Writes heroPos[0] directly, whatever array was passed as pos. Example: a tile in column
        // 5 sets x to 5*23 - 3 = 112.
        if(((eCells[cx][cy] >> 8) & 0xff) == 3 || ((eCells[cx][cy] >> 8) & 0xff) == 4)
        {
          // snap the hero against the tile on the right
          heroPos[0] = cy*ENGINE_TILE_SIZE - 3;
          return 0;
        }
        if(((eCells[cx][cy] >> 24) & 0xff) == 16)
        {
          heroPos[0] = cy*ENGINE_TILE_SIZE - 3;
          return 2;
        }
      }
      if(action == 1 && ((eCells[cx][cy]) & 0xff) == 8)
      {
        return 1;
      }
      if(action == 2)
      {
        if(((eCells[cx][cy]) & 0xff) == 2 || ((eCells[cx][cy]) & 0xff) == 3)
        {
          return 3;
        }
      }

      num +=times;
    }

    return -1;
  }

  /**
   * Returns {x, y, flag} for the position after moving by (mar, mar2). The move is clamped to x in
   * [0, tilesX*23 - hLenth] and y >= -96. The flag is 0 for a clamp or a negative tile index and
   * -1 otherwise, including when a tile stops the move.
   */
  private int[] pixelMap(int[] pos, int hLenth, int vHeight, int mar, int mar2, int action, int coverID, int ero)
  {
    if(pos[0] + mar > tilesX*ENGINE_TILE_SIZE-hLenth) return new int[]{tilesX*ENGINE_TILE_SIZE-hLenth, pos[1], 0};
    if(!Nightmare)
    {
      if(pos[0] + mar < 0) return new int[]{0, pos[1], 0};
    }
    else
    {
      if(pos[0] + mar < 0) return new int[]{0, pos[1], 0};
    }
    if(pos[1] + mar2 < -96) return new int[]{pos[0], -96, 0};
    // Besides clamping, this writes state 4 into sprites[ero], so ero must be a valid sprites
    // index whenever a move can reach the map bottom.
    if(pos[1] + mar2 > tilesY*ENGINE_TILE_SIZE-vHeight)
    {
      // fell below the map
      sprites[ero][4] = 4;
      sprites[ero][7] = 0;
      heroFinishAction = 0;
      return new int[]{pos[0], tilesY*ENGINE_TILE_SIZE-vHeight, 0};
    }

    if(eCells == null) return new int[]{pos[0] + mar, pos[1] + mar2, -1};

    int top =-1;
    int left = -1;
    int bottom = -1;
    int right = -1;

    int mul;
    int length;
    int number = 0;
    int multi;
    int coverIndex = -1;
    switch(action)
    {
      case 1:
        top = (pos[1] + mar2) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;
        bottom = pos[1] / ENGINE_TILE_SIZE;
        right = (pos[0] + hLenth) / ENGINE_TILE_SIZE;

        if((pos[0] + hLenth) % ENGINE_TILE_SIZE == 0) right -= 1;
        if(pos[1] % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 2:
        top = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;
        bottom = (pos[1] + mar2 + vHeight) / ENGINE_TILE_SIZE;
        right = (pos[0] + hLenth) / ENGINE_TILE_SIZE;

        if((pos[0] + hLenth) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + mar2 + vHeight) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 3:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + mar) / ENGINE_TILE_SIZE;
        bottom = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        right = pos[0] / ENGINE_TILE_SIZE;
        if((pos[0]) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + vHeight) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 4:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + hLenth) / ENGINE_TILE_SIZE;
        bottom = (pos[1] + vHeight) / ENGINE_TILE_SIZE;
        right = (pos[0] + hLenth + mar) / ENGINE_TILE_SIZE;
        if((pos[0] + hLenth + mar) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + vHeight) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      default:
        break;
    }
    if(top < 0 || left < 0 || bottom < 0 || right < 0)
    {
      return new int[]{pos[0] + mar, pos[1] + mar2, 0};
    }

    mul = Math.abs(bottom-top + 1);
    length = Math.abs(right-left + 1);
    switch(action)
    {
      case 1:
        number = mul*length - 1;
        multi = -1;
        break;

      case 2:
        number = 0;
        multi = 1;
        break;

      case 3:
        number = mul*length - 1;
        multi = -1;
        break;

      case 4:
        number = 0;
        multi = 1;
        break;

      default:
        number = 0;
        multi = 0;
        break;
    }
    // The first hit in scan order, which is the nearest cell, fixes the snap position below.
    for (int i = 0; i < mul*length; i++)
    {
      int cx ;
      int cy ;
      if(action == 3 || action == 4)
      {
        cx = top+ number % mul;
        cy = left+ number / mul;
      }
      else
      {
        cx = top+ number / length;
        cy = left+ number % length;
      }

      switch(stage)
      {
        case 1:
        {
          byte cell = (byte) eCells[cx][cy];
          // && binds tighter than ||, so the cell test reads 4..10, 16 or 17. In every stage only
          // a downward move with coverID 0 can hit.
          if(coverID == 0 && action == 2 && (cell >= 4 && cell <= 10 || cell == 16 || cell == 17))
          {
            coverIndex = 0;
          }
          break;
        }
        case 2:
        {
          byte cell = (byte) (eCells[cx][cy] >> 8);
          if(coverID == 0 && action == 2 && (cell == 1 || cell == 2 || cell == 3 || cell == 4))
          {
            coverIndex = 0;
          }
          break;
        }
        case 3:
        {
          byte cell = (byte) eCells[cx][cy];
          if(coverID == 0 && action == 2 && (cell == 2 || cell == 3 || cell == 8))
          {
            coverIndex = 0;
          }
          break;
        }
        default:
          break;
      }

      if(coverIndex != -1)
      {
        int tileX = cy*ENGINE_TILE_SIZE;
        int tileY = cx*ENGINE_TILE_SIZE;
        switch(action)
        {
          case 1:
            return new int[]{tileX, tileY + ENGINE_TILE_SIZE, -1};
          case 2:
            // Lands the box on top of the hit tile. Example: row 3 with vHeight 20 gives y = 69 -
            // 20 = 49.
            return new int[]{tileX, tileY - vHeight, -1};
          case 3:
            return new int[]{tileX + ENGINE_TILE_SIZE, tileY, -1};
          case 4:
            return new int[]{tileX - hLenth, tileY, -1};
          default:
            break;
        }
        break;
      }

      number += multi;
    }

    return new int[]{pos[0] + mar,pos[1] + mar2,-1};
  }

  private void mapDraw(Graphics g)
  {
    g.setColor(9821675);
    g.fillRect(0,0,128,32);
    g.setColor(8038866);
    g.fillRect(0,32,128,32);

    int[] tile = getVisibleTiles();

    try
    {
      // The far layer scrolls at a quarter of the camera x and the near layer at half. Later fills
      // and layers paint over earlier ones, so the order of these calls sets what shows in front.
      drawTileLayers(g,bgData,BGW,BGH,bg2Data,specialBg,cameraPos[0] / 4,69,0);

      g.setColor(8038866);
      g.fillRect(0,64,128,32);
      g.setColor(6658800);
      g.fillRect(0,96,128,160);

      drawTileLayers(g,mapCells,mapW,mapH,mapLayer2,mapLayer3,cameraPos[0] / 2,69,1);
    }
    catch(Exception e)
    {
      System.out.println("dbgdrawFGMapALLBG");
    }

    // Each drawing stage has its own try, so an exception in one still lets the later stages draw.
    try
    {
      drawCellRegion(g,tile);

    }
    catch(Exception e)
    {
      System.out.println("dbgdraw_stageMap");
    }

    try
    {
      drawEntities(g);
    }
    catch(Exception e)
    {
      // drawing errors here are ignored
    }

    // Drawn outside any try and after the entities, so it sits on top of them; MIDP treats anchor
    // 0 as top-left. Its world x is 161.
    g.drawImage(portFrames[0],161-cameraPos[0],103,0);

  }

  private void mapDraw_byLv(Graphics g)
  {

    g.setColor(9821675);
    g.fillRect(0,0,128,32);
    g.setColor(8038866);
    g.fillRect(0,32,128,32);

    // Levels 3 and 5 cover the two sky bands with one full-screen fill. Levels 1, 2 and 4 instead
    // get the middle bands between the two tile layers.
    if(level == 3 || level == 5)
    {
      g.setColor(1849661);
      g.fillRect(0,0,128,160);
    }

    int[] tile = getVisibleTiles();

    try
    {
      drawTileLayers(g,bgData,BGW,BGH,bg2Data,specialBg,cameraPos[0] / 4,69,0);

      if(level == 1 || level == 2 || level == 4)
      {
        g.setColor(8038866);
        g.fillRect(0,64,128,32);
        g.setColor(6658800);
        g.fillRect(0,96,128,160);
      }

      drawTileLayers(g,mapCells,mapW,mapH,mapLayer2,mapLayer3,cameraPos[0] / 2,69,1);
    }
    catch(Exception e)
    {
      System.out.println("dbgdrawFGMapALLBG");
    }

    try
    {
      drawCellRegion(g,tile);
    }
    catch(Exception e)
    {
      System.out.println("dbgdraw_stageMap");
    }
  }

  private void backgroundDraw(Graphics g)
  {
    int background_Y = 17;

    for(int i = 0; i < bgStripeColors.length; i++)
    {
      g.setColor(bgStripeColors[i]);
      // Stripe i starts at y = 17*i, so the array length sets how far down the stripes reach; ten
      // colours fill 170 px.
      g.fillRect(0,background_Y*i,128,background_Y);
    }

    int[] tile = getVisibleTiles();
    drawTileLayers(g,bgData,BGW,BGH,bg2Data,specialBg,0,ENGINE_TILE_SIZE*1,0);
    drawCellRegion(g,tile);

    drawMovingObjects(g);
  }

  private void backgroundDraw2(Graphics g)
  {
    g.setColor(2376068);
    g.fillRect(0,40,128,160);
    int background_Y = 26;

    for(int i = 0; i < bgStripeColors2.length; i++)
    {
      g.setColor(bgStripeColors2[i]);
      g.fillRect(0,background_Y*i,128,background_Y);
    }

    int[] tile = getVisibleTiles();

    if(level == 5)
    {
      // The back layer is always drawn 22 px above the front layer. Example: tilesY = 10 shifts
      // both by (5 + 2)*23 = 161 px.
      drawTileLayers(g,bgData,BGW,BGH,bg2Data,specialBg,cameraPos[0]/4,
          cameraPos[1]-22-(tilesY/2+2)*23,0);
      drawTileLayers(g,mapCells,mapW,mapH,mapLayer2,mapLayer3,cameraPos[0]/2,
          cameraPos[1]-((tilesY/2)+2)*23,1);
    }
    else if(level == 4 || level == 6)
    {
      drawTileLayers(g,bgData,BGW,BGH,bg2Data,specialBg,cameraPos[0]/4,
          cameraPos[1]-22-(2)*23,0);
      drawTileLayers(g,mapCells,mapW,mapH,mapLayer2,mapLayer3,cameraPos[0]/2,
          cameraPos[1]-(2)*23,1);
    }
    else
    {
      drawTileLayers(g,bgData,BGW,BGH,bg2Data,specialBg,cameraPos[0]/4,
          cameraPos[1]-22,0);
      drawTileLayers(g,mapCells,mapW,mapH,mapLayer2,mapLayer3,cameraPos[0]/2,
          cameraPos[1],1);
    }
    drawCellRegion(g,tile);

  }

  private void newBackgroundDraw2(Graphics g)
  {
    g.setColor(2376068);
    g.fillRect(0,40,128,160);
    int background_Y = 26;

    for(int i = 0; i < bgStripeColors2.length; i++)
    {
      g.setColor(bgStripeColors2[i]);
      g.fillRect(0,background_Y*i,128,background_Y);
    }

    int[] tile = getVisibleTiles();

    drawBackgroundLayers(g,bgData,BGW,BGH,bg2Data,specialBg,cameraPos[0]/4,
        cameraPos[1]-22,0);
    drawBackgroundLayers(g,mapCells,mapW,mapH,mapLayer2,mapLayer3,cameraPos[0]/2,
        cameraPos[1],1);

    drawCellRegionAlt(g,tile);
  }

  private void updateEnemy(Graphics g)
  {

    for(int i = 0; i < enemyData.length; i++)
    {
      if(enemyData[i][0] != 0)
      {

        // enemyData rows are {active, x, y, direction}. Direction 0 moves right and any other
        // value moves left. The image is drawn before the move, so it shows the previous position.
        if(enemyData[i][3] == 0)
        {
          g.drawImage(rowExFrames[heroFinishActionCnt%2],
              enemyData[i][1]-cameraPos[0],enemyData[i][2]-cameraPos[1],0);

          // Movement happens only on frames where frameGate is 0, while drawing happens every
          // frame.
          if(frameGate == 0)
          {
            enemyData[i][1] += 4;
          }
        }
        else
        {
          g.drawImage(rowExFrames[heroFinishActionCnt%2],
              enemyData[i][1]-cameraPos[0],enemyData[i][2]-cameraPos[1],0);

          if(frameGate == 0)
          {
            enemyData[i][1] -= 4;
          }
        }
        // A screen x past 128 or below -12 clears the whole row, freeing the slot.
        if(enemyData[i][1]-cameraPos[0] > 128 || enemyData[i][1]-cameraPos[0] < -12)
        {
          enemyData[i][0] = 0;
          enemyData[i][1] = 0;
          enemyData[i][2] = 0;
          enemyData[i][3] = 0;

        }
        else
        {

          for(int j = 0; j < spriteCount; j++)
          {
            // Sprites already in states 3, 4, 6 or 7 are skipped, so one put into state 3 here or
            // state 4 by pixelMap is not hit again.
            if(sprites[j][5] != 0
                && sprites[j][4] != 3 && sprites[j][4] != 4
                && sprites[j][4] != 6 && sprites[j][4] != 7)
            {
              int improve = 0;
              if(stage == 1 && level == 5)
              {
                improve = 48;
              }
              if(stage == 2 && level == 5)
              {
                improve = 48;
              }
              if(stage == 3 && level == 4 || level == 6)
              {
                improve = 48;
              }
              // Checked last, so 30 overrides the level-based 48.
              if(sprites[j][0] == 3)
              {
                improve = 30;
              }
              // Both rectangles are in screen coordinates. The sprite box starts sprites[j][6] px
              // right of and 5 px below the sprite position and is 40 wide.
              if(isInside(enemyData[i][1]-cameraPos[0],
                  enemyData[i][2]-cameraPos[1],
                  SPRITE_WIDTH,
                  SPRITE_HEIGHT,
                  sprites[j][1] + sprites[j][6] - cameraPos[0],
                  sprites[j][2]-cameraPos[1] + 5,
                  40,40+improve))
              {
                sprites[j][4] = 3;
                heroFinishAction = 0;
                sprites[j][7] = 0;

                enemyData[i][0] = 0;
                enemyData[i][1] = 0;
                enemyData[i][2] = 0;
                enemyData[i][3] = 0;
                System.out.println("E_INJURED---------right");
              }
            }

          }
        }
      }
    }

  }

}
