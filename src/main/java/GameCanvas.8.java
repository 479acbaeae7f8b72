import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int stage = 1;
    public int level = 1;
    public int frameDelay = 70;
    public int frameGate;
    public boolean activeFlag = false;
    public int mapColumns;
    public Image[] tileImages = null;
    public Image[] bossImages = null;
    public Image[] bossImages2 = null;
    public Image[] bgImages = null;
    public Image[] effectImages = null;
    public Image[] enemyFrames = null;
    private int[] playerPos = new int[2];
    private int[] cameraPos = new int[2];
    public Hero hero = new Hero();
    public int[][] enemyShots = null;
    public int enemyShotCount = 0;
    public int[][] lasers = null;
    public int laserCount = 0;
    public int[][] sprites = null;
    public int spriteCount = 0;
    public int playerWidth = 29;
    public int playerHeight = 29;
    public int playerFacing;
    public int animFrame;
    public int fallTimer;
    public int hintCount;
    public int hintIndex;
    public int[] ACT_ANIM;
    public int[] ACT_FRAME;
    public static final int[] soundTableA;
    public static final int[] soundTableB;
    public static final int[] soundTableC;
    public static final int[] soundTableD;
    public static final int[] soundTableE;
    public static final int[] soundTableF;
    public static final int[] soundTableG;
    public static final int[] soundTableH;
    public static final int[] soundTableI;
    public static final int[] soundTableJ;
    public static final int[] soundTableK;
    public static final int[] soundTableL;
    public static final int[] soundTableM;
    public static final int[] soundTableN;
    public static final int[] soundTableO;
    public static final int[] soundTableP;
    public static final int[] soundTableQ;
    public static final int[] soundTableR;
    public static final int[] soundTableS;
    public static final int[] soundTableT;
    public static final int[] soundTableU;
    public static final int[] soundTableV;
    public static final int[] soundTableW;
    public static final int[] soundTableX;
    public static final int[] soundTableY;
    public static final int[] soundTableZ;
    public int x_t;
    public static final int[] animTableA;
    public static final int[] animTableB;
    public static final int[] animTableC;
    public static final int[] animTableD;
    public static final int[] animTableE;
    public static final int[] animTableF;
    public static final int[] animTableG;
    public static final int[] animTableH;
    public int laserTimer;
    public int facing_COVER;
    public static final int[] animTableI;
    public static final int[] animTableJ;
    public static final int[] animTableK;
    public static final int[] animTableL;
    public static final int[] animTableM;
    public static final int[] animTableN;
    public static final int[] animTableO;
    public static final int[] animTableP;
    public int attackPhase;
    public int dropOffset;
    public int phaseTimer;
    public int teleportPhase;
    public int animTick;

		// sprites[i]: 0 type, 1 x, 2 y, 3 facing, 4 action, 5 visibility (0 off screen, 1 visible, 2 gone),
		// 6 x offset, 7 frame, 9 attack flag, 12 hit timer, 13 splash count
		private void drawSprites(Graphics g)
		{
			int x, y;
			for (int i=0; i<spriteCount; ++i)
			{
				x=sprites[i][1]+sprites[i][6]-cameraPos[ 0];
				y=sprites[i][2]				   -cameraPos[ 1];
				// Visibility 2 is final: such a sprite is never drawn or updated again in this
				// loop.
				if (sprites[i][5]==2) continue;
				//視野範囲外的画面 or 精灵存活狀態
				if (stage==3 || level==5)
				{
					if (stage==3 && level!=4 && level!=6 && sprites[i][5]!=2)
					{
						// The window is the 128 px wide screen plus 84 px on each side (-84..212),
						// and -42..160 vertically.
						if (x< 212 && x>-84 && y<160 && y>-42) sprites[i][5]=1;
						else
						{
							sprites[i][5]=0;
							// A sprite in action 4 that leaves the window is marked gone for good
							// instead of merely off screen.
							if (sprites[i][4]==4) sprites[i][5]=2;
						}
						// Off-screen sprites skip both drawing and the frame advance, so their
						// animation resumes where it stopped.
						if (sprites[i][5]==0) continue;
					}
				}
				else
				{
					if (sprites[i][5]==2) continue;
					if (x<212 && x>-84 && y<160 && y>-42) sprites[i][5]=1;
					else
					{
						sprites[i][5]=0;
						if (sprites[i][4]==4) sprites[i][5]=2;
					}
					if (sprites[i][5]==0) continue;
				}
				// Each type has its own image array and a fixed source size. Type 1 is 42x42, 2 is
				// 31x31, 3 is 51x51, 10 is 52x64 and 11 is 48x48. Type 12 takes its width from
				// ACT_FRAME with height 59.
				switch (sprites[i][0])
				{
				case 1:
					switch (sprites[i][4])
					{
					case 0:
						// ACT_ANIM and ACT_FRAME are fields shared by all sprites. Actions that do
						// not assign them keep the tables set by the previous sprite, and the
						// frame advance below uses that length.
						ACT_ANIM   =soundTableA;
						ACT_FRAME  =soundTableB;
						break;
					case 1:
						ACT_ANIM   =soundTableC;
						ACT_FRAME  =soundTableD;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							System.out.println("SOLDIERS_ATK_FRAME");
							ACT_ANIM   =soundTableE;
							ACT_FRAME  =soundTableF;
							// Finishing this attack animation puts the hero into state 5 without
							// any overlap test. hintIndex takes the attacker's facing.
							if (sprites[i][7]+1 >= soundTableE.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								if (hero.state!=5)
								{
									hero.state=5;
									animFrame=0;
									fallTimer=0;
									hintCount=0;
									hintIndex=sprites[i][3];
								}
							}
							// From frame 2 on, an extra image is drawn in front of the attacker:
							// 25 px left when facing 0, otherwise 40 px right.
							if (sprites[i][7]>=2)
							{
								if (sprites[i][3]==0)
									drawSprite(g, (bossImages2[8]), x-25, (y+12), 0, 0, 42, 42, sprites[i][3]);
								else
									drawSprite(g, (bossImages2[8]), x+40, (y+12), 0, 0, 42, 42, sprites[i][3]);
							}
						}
						else
						{
							ACT_ANIM   =soundTableA;
							ACT_FRAME  =soundTableB;
						}
						break;
					case 3:
						drawSprite(g, (bossImages2[6]), x, y, 0, 0, 42, 42, sprites[i][3]);
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+20, y   , 0, 0, 21, 13, sprites[i][3]);
						// Column 13 caps the overlay image at 3 drawn frames per sprite. Nothing
						// in this method resets it.
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y, 0);
							++sprites[i][13];
						}
						break;
					case 4:
						// After the hit timer passes 20, the body is drawn only on every third
						// tick, so it blinks.
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (bossImages2[7]), x, y, 0, 0, 42, 42, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (bossImages2[7]), x, y, 0, 0, 42, 42, sprites[i][3]);
						}
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+20, y+10, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y+10, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y+10, 0);
							++sprites[i][13];
						}
						break;
					}
					// Any exception from the frame lookup or draw is swallowed, so the sprite
					// simply goes undrawn that tick.
					try{
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
						drawSprite(g, (bossImages2[ACT_ANIM[sprites[i][7]]]), x, y, 0, 0, 42, 42, sprites[i][3]);
					}
					catch (Exception e)
					{
						new StringBuffer("frame: ").append(sprites[i][7]).toString();
					}
					if (frameGate==0)
					{
						// The frame advances only on ticks where frameGate is 0. Type 1 wraps any
						// frame at or past the last index; for a 4-entry table it runs 0,1,2,3,0.
						if (sprites[i][7]!=0 && sprites[i][7]+1>=ACT_ANIM.length)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 2:
					switch (sprites[i][4])
					{
					case 0:
						ACT_ANIM   =soundTableG;
						ACT_FRAME  =soundTableH;
						break;
					case 1:
						ACT_ANIM   =soundTableI;
						ACT_FRAME  =soundTableJ;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							System.out.println("EUNUCHS_ATK_FRAME");
							ACT_ANIM   =soundTableK;
							ACT_FRAME  =soundTableL;
							if (sprites[i][7]+1 >= soundTableK.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								// The shot buffer is a ring. If the slot at enemyShotCount is
								// still in use, this shot is dropped and the index does not move.
								if (enemyShots[enemyShotCount][0]==0)
								{
									enemyShots[enemyShotCount][0]=1;
									enemyShots[enemyShotCount][1]=sprites[i][1]+sprites[i][6];
									enemyShots[enemyShotCount][2]=sprites[i][2]+4;
									enemyShots[enemyShotCount][3]=sprites[i][3];
									++enemyShotCount;
									if (enemyShotCount>=enemyShots.length) enemyShotCount=0;
								}
							}
						}
						else
						{
							ACT_ANIM   =soundTableG;
							ACT_FRAME  =soundTableH;
						}
						break;
					case 3:
						drawSprite(g, (bgImages[5]), x, y, 0, 0, 31, 31, sprites[i][3]);
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+15, y-5, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y  , 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+20, y  , 0);
							++sprites[i][13];
						}
						break;
					case 4:
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (bgImages[6]), x, y, 0, 0, 31, 31, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (bgImages[6]), x, y, 0, 0, 31, 31, sprites[i][3]);
						}
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+15, y, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y+10, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y+10, 0);
							++sprites[i][13];
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (bgImages[ACT_ANIM[sprites[i][7]]]), x, y, 0, 0, 31, 31, sprites[i][3]);
					
					if (frameGate==0)
					{
						// Unlike type 1, this wraps only when frame+1 is an exact multiple of the
						// table length.
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%ACT_ANIM.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 3:
					switch (sprites[i][4])
					{
					case 0:
						ACT_ANIM   =soundTableM;
						ACT_FRAME  =soundTableN;
						break;
					case 1:
						ACT_ANIM   =soundTableO;
						ACT_FRAME  =soundTableP;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							ACT_ANIM   =soundTableQ;
							ACT_FRAME  =soundTableR;
							// jump arc: rise during the first half, fall during the second
							if (frameGate==0)
							if (sprites[i][7]>=2)
							{
								// Frames from 2 up to length/2-1 rise 4 px per step, and frames
								// below length-2 fall 4 px per step. Each step also moves 4 px
								// forward, and facing 0 moves left. With length 10 the sprite
								// rises 3 steps and falls 3, so it lands at its start height. With
								// length 11 it falls 4 steps and ends 4 px lower.
								if (sprites[i][7]<(soundTableQ.length/2))
								{
									if (sprites[i][3]==0)
										sprites[i][1]-=4;
									else
										sprites[i][1]+=4;
									sprites[i][2]-=4;
								}
								else if (sprites[i][7]<soundTableQ.length-2)
								{
									if (sprites[i][3]==0)
										sprites[i][1]-=4;
									else
										sprites[i][1]+=4;
									sprites[i][2]+=4;
								}
								else if (sprites[i][7]==soundTableQ.length-1)
								{
									// On the last frame the jump ends in the stand action, and the
									// facing flips between 0 and 2.
									sprites[i][9]=0;
									sprites[i][7]=0;
									sprites[i][4]=0;
									System.out.println("E_ATTACK_STAND_FRAME");
									if (sprites[i][3]==2)
									{
										sprites[i][3]=0;
									}
									else
									{
										sprites[i][3]=2;
									}
								}
							}
							// Contact only counts on frames 3 and 4. Hero state 10 is tested with
							// a box shifted by (10,20) and 20 px shorter.
							if (sprites[i][7]>2&&sprites[i][7]<=4&&frameGate==0)
							{
								if (hero.state!=5)
								{
									if (hero.state==10)
									{
										if (rectsOverlap(sprites[i][1]+sprites[i][6] +10, sprites[i][2] , 31, 25, playerPos[0]+10, playerPos[1]+20, playerWidth-10, playerHeight-20))
										{
											hero.state=5;
											animFrame=0;
											fallTimer=0;
											hintCount=0;
											hintIndex=sprites[i][3];
										}
									}
									else
									{
										if (rectsOverlap(sprites[i][1]+sprites[i][6] +10, sprites[i][2] , 31, 41, playerPos[0], playerPos[1], playerWidth-10, playerHeight))
										{
											hero.state=5;
											animFrame=0;
											fallTimer=0;
											hintCount=0;
											hintIndex=sprites[i][3];
										}
									}
								}
							}
						}
						else
						{
							ACT_ANIM   =soundTableM;
							ACT_FRAME  =soundTableN;
						}
						break;
					case 3:
						drawSprite(g, (effectImages[7]), x, y, 0, 0, 51, 51, sprites[i][3]);
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+25, y+15, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y+30, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y+30, 0);
							++sprites[i][13];
						}
						break;
					case 4:
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (effectImages[8]), x, y, 0, 0, 51, 51, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (effectImages[8]), x, y, 0, 0, 51, 51, sprites[i][3]);
						}
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+25, y+25, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y+40, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y+40, 0);
							++sprites[i][13];
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (effectImages[ACT_ANIM[sprites[i][7]]]), x, y, 0, 0, 51, 51, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%ACT_ANIM.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 10:
					switch (sprites[i][4])
					{
					case 0:
						ACT_ANIM   =soundTableS;
						ACT_FRAME  =soundTableT;
						break;
					case 1:
						ACT_ANIM   =soundTableU;
						ACT_FRAME  =soundTableV;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							ACT_ANIM   =soundTableW;
							ACT_FRAME  =soundTableX;
							if (sprites[i][7]+1 >= soundTableW.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								
								int hit_mx=0;
								if (sprites[i][3]==0)
									hit_mx=-10;
								else
									hit_mx=36;
								// The strike box is 26x64, placed 10 px left when facing 0 or 36
								// px right otherwise. It uses column 1 without the column 6
								// offset.
								if (rectsOverlap(sprites[i][1]+hit_mx, sprites[i][2], 26, 64, playerPos[0], playerPos[1], playerWidth, playerHeight))
								{
									hero.state=5;
									animFrame=0;
									fallTimer=0;
									hintCount=0;
									x_t=0;
									hintIndex=sprites[i][3];
								}
								// After the strike resolves, the sprite drops to action 1.
								sprites[i][4]=1;
							}
							// lunge frames shift the sprite forward
							if (sprites[i][3]==0)
							{
								// x_t is a shared field that shifts the next body draw. It is set
								// to -18 or 18 on image 5, back to 0 on image 4, and otherwise
								// keeps its last value.
								if (soundTableW[sprites[i][7]]==4)
								{
									x_t=0;
								}
								else if (soundTableW[sprites[i][7]]==5)
								{
									x_t=-18;
								}
							}
							else
							{
								if (soundTableW[sprites[i][7]]==4)
								{
									x_t=0;
								}
								else if (soundTableW[sprites[i][7]]==5)
								{
									x_t=18;
								}
							}
						}
						else
						{
							ACT_ANIM   =soundTableS;
							ACT_FRAME  =soundTableT;
						}
						break;
					case 3:
						drawSprite(g, (bossImages[6]), x, y, 0, 0, 52, 64, sprites[i][3]);
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+25, y+20, 0, 0, 21, 13, sprites[i][3]);
						// Types 10 to 12 count overlay frames in the shared field facing_COVER
						// rather than in column 13. They pick the overlay side from playerFacing.
						if (facing_COVER<3)
						{
							if (playerFacing==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y+30, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y+30, 0);
							++facing_COVER;
						}
						break;
					case 4:
						// Once the hit timer reaches 38 the body is no longer drawn, while the
						// overlay may still be.
						if (sprites[i][12]<38)
						{
							if (sprites[i][12]>20)
							{
								if (animTick%3==0)
									drawSprite(g, (bossImages[6]), x, y, 0, 0, 52, 64, sprites[i][3]);
							}
							else
							{
								drawSprite(g, (bossImages[6]), x, y, 0, 0, 52, 64, sprites[i][3]);
							}
							drawSprite(g, (enemyFrames[10+(animTick%2)]), x+25, y+20, 0, 0, 21, 13, sprites[i][3]);
						}
						if (facing_COVER<3)
						{
							if (playerFacing==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+10, y+30, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y+30, 0);
							++facing_COVER;
						}
						break;
					case 5:
						if (sprites[i][9]==1)
						{
							ACT_ANIM   =soundTableY;
							ACT_FRAME  =soundTableZ;
							if (sprites[i][7]+1 >= soundTableY.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								x_t=0;
								sprites[i][4]=0;
								// The laser buffer is a ring: a shot is only placed in a free
								// slot. A non-zero facing spawns it 50 px further right.
								if (lasers[laserCount][0]==0)
								{
									lasers[laserCount][0]=1;
									if (sprites[i][3]==0)
										lasers[laserCount][1]=sprites[i][1]+sprites[i][6];
									else
										lasers[laserCount][1]=sprites[i][1]+sprites[i][6]+50;
									lasers[laserCount][2]=sprites[i][2]+35;
									lasers[laserCount][3]=sprites[i][3];
									++laserCount;
									if (laserCount>=lasers.length)
										laserCount=0;
								}
							}
							if (sprites[i][3]==0)
							{
								if (soundTableY[sprites[i][7]]==4)
									x_t=0;
								else if (soundTableY[sprites[i][7]]==5 || soundTableY[sprites[i][7]]==7)
									x_t=-18;
							}
							else if (soundTableY[sprites[i][7]]==4)
								x_t=0;
							else if (soundTableY[sprites[i][7]]==5 || soundTableY[sprites[i][7]]==7)
								x_t=18;
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (bossImages[ACT_ANIM[sprites[i][7]]]), x+x_t, y, 0, 0, 52, 64, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%ACT_ANIM.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 11:
					switch (sprites[i][4])
					{
					case 0:
						ACT_ANIM   =animTableA;
						ACT_FRAME  =animTableB;
						break;
					case 1:
						ACT_ANIM   =animTableC;
						ACT_FRAME  =animTableD;
						break;
					case 3:
						drawSprite(g, (bossImages[14]), x, y, 0, 0, 48, 48, sprites[i][3]);
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+20, y, 0, 0, 21, 13, sprites[i][3]);
						if (facing_COVER<3)
						{
							if (playerFacing==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+20, y, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y, 0);
							++facing_COVER;
						}

						break;
					case 4:
					if (sprites[i][12]>20)
					{
						if (animTick%3==0)
							drawSprite(g, (bossImages[14]), x, y, 0, 0, 48, 48, sprites[i][3]);
					}
					else
					{
						drawSprite(g, (bossImages[14]), x, y, 0, 0, 48, 48, sprites[i][3]);
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+20, y, 0, 0, 21, 13, sprites[i][3]);
					}
					if (facing_COVER<3)
					{
						if (playerFacing==0)
							g.drawImage((enemyFrames[13+(animTick%2)]), x+20, y, 0);
						else
							g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y, 0);
						++facing_COVER;
					}
					break;
					case 5:
					if (sprites[i][9]==1)
					{
						ACT_ANIM   =animTableE;
						ACT_FRAME  =animTableF;
						if (sprites[i][7]+1>=animTableE.length)
						{
							sprites[i][9]=0;
							sprites[i][7]=0;
							sprites[i][4]=0;
							if (lasers[laserCount][0]==0)
							{
								lasers[laserCount][0]=1;
								lasers[laserCount][1]=sprites[i][1]+sprites[i][6];
								lasers[laserCount][2]=sprites[i][2]+20;
								lasers[laserCount][3]=sprites[i][3];
								++laserCount;
								if (laserCount>=lasers.length)
									laserCount=0;
							}
						}
					}
					break;
					case 6:
					if (sprites[i][9]==1)
					{
						ACT_ANIM   =animTableG;
						ACT_FRAME  =animTableH;
						// A type-3 laser is queued at each loop start of the animation, at x 128
						// or 0 by facing. laserTimer counts draws, not animation steps, so the
						// attack ends after 31 calls.
						if (sprites[i][7]%animTableG.length==0 && lasers[laserCount][0]==0)
						{
							lasers[laserCount][0]=3;
							if (sprites[i][3]==0)
								lasers[laserCount][1]=128;
							else
								lasers[laserCount][1]=0;
							lasers[laserCount][2]=sprites[i][2]+20;
							lasers[laserCount][3]=sprites[i][3];
							++laserCount;
							if (laserCount>=lasers.length)
								laserCount=0;
						}
						++laserTimer;
						if (laserTimer>30)
						{
							laserTimer=0;
							sprites[i][9]=0;
							sprites[i][4]=0;
						}
					}
					break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (bossImages[ACT_ANIM[sprites[i][7]]]), x, y, 0, 0, 48, 48, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%ACT_ANIM.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 12:
					switch (sprites[i][4])
					{
					case 0:
						ACT_ANIM   =animTableI;
						ACT_FRAME  =animTableJ;
						break;
					case 1:
						ACT_ANIM   =animTableK;
						ACT_FRAME  =animTableL;
						break;
					case 3:
						drawSprite(g, (bossImages[11]), x, y, 0, 0, 54, 59, sprites[i][3]);
						drawSprite(g, (enemyFrames[10+(animTick%2)]), x+30, y   , 0, 0, 21, 13, sprites[i][3]);
						if (facing_COVER<3)
						{
							if (playerFacing==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+20, y, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y, 0);
							++facing_COVER;
						}
						break;
					case 4:
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (bossImages[11]), x, y, 0, 0, 54, 59, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (bossImages[11]), x, y, 0, 0, 54, 59, sprites[i][3]);
							drawSprite(g, (enemyFrames[10+(animTick%2)]), x+30, y   , 0, 0, 21, 13, sprites[i][3]);
						}
						if (facing_COVER<3)
						{
							if (playerFacing==0)
								g.drawImage((enemyFrames[13+(animTick%2)]), x+20, y, 0);
							else
								g.drawImage((enemyFrames[13+(animTick%2)]), x+30, y, 0);
							++facing_COVER;
						}
						break;
					case 5:
						if (sprites[i][9]==1)
						{
							ACT_ANIM   =animTableM;
							ACT_FRAME  =animTableN;
							if (sprites[i][7]+1>=animTableM.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								sprites[i][4]=0;
								if (lasers[laserCount][0]==0)
								{
									lasers[laserCount][0]=1;
									lasers[laserCount][1]=sprites[i][1]+sprites[i][6];
									lasers[laserCount][2]=sprites[i][2]+30;
									lasers[laserCount][3]=sprites[i][3];
									++laserCount;
									if (laserCount>=lasers.length)
										laserCount=0;
								}
							}
						}
						break;
					case 6:
						if (sprites[i][9]==1)
						{
							int offsetX=0;
							if (sprites[i][3]==0)
								offsetX=-15;
							else
								offsetX=-40;
							// attackPhase, phaseTimer and dropOffset are fields shared by every
							// sprite rather than stored per sprite.
							switch (attackPhase)
							{
							case 0:
								ACT_ANIM   =animTableO;
								ACT_FRAME  =animTableP;
								if ((sprites[i][7]+1)%animTableO.length==0)
								{
									++attackPhase;
									sprites[i][7]=0;
								}
								break;
							case 1:
								// Phases 1 and 2 hold a fixed 2-entry pose, with 74 used as the
								// source width below.
								ACT_ANIM   =new int[]{6, 6};
								ACT_FRAME  =new int[]{74, 74};
								g.drawImage((bossImages[9+(animTick%2)]), x+51+offsetX, y-53+13, 0);
								++phaseTimer;
								// Phase 1 lasts 9 draws, alternating images 9 and 10.
								if (phaseTimer>8)
								{
									phaseTimer=0;
									++attackPhase;
								}
								break;
							case 2:
								ACT_ANIM   =new int[]{6, 6};
								ACT_FRAME  =new int[]{74, 74};
								g.drawImage((bossImages[9]), x+51+offsetX, y-53+13, 0);
								// The falling image starts at y-47 and moves 16 px up the screen
								// per draw. Once dropOffset passes -64 (after 5 draws) it
								// restarts. Four such passes end the attack.
								g.drawImage((bossImages[9]), x+51+offsetX, y-60+dropOffset+13, 0);
								dropOffset-=16;
								if (dropOffset<-64)
								{
									dropOffset=0;
									++phaseTimer;
									if (phaseTimer>3)
									{
										phaseTimer=0;
										attackPhase=0;
										// rain shots across the player's position
										for (int j=0; j<4; j++)
										{
											lasers[j][0]=3;
											lasers[j][1]=playerPos[0]+64-j*36+5;
											lasers[j][2]=0;
											lasers[j][3]=sprites[i][3];
										}
										sprites[i][9]=0;
										sprites[i][4]=0;
									}
								}
								break;
							}
						}
						break;
					case 7:
						switch (teleportPhase)
						{
						case 0:
							ACT_ANIM   =new int[]{12, 12, 12, 12};
							ACT_FRAME  =new int[]{74, 74, 74, 74};
							// The shared frame advance wraps frame 3 to 0, so phase 1 plays its 4
							// frames from the start.
							if (sprites[i][7]>=ACT_ANIM.length-1)
								++teleportPhase;
							break;
						case 1:
							// reappear behind the player, kept inside the map
							if (playerFacing==0)
							{
								sprites[i][3]=2;
								if (playerPos[0]-46>0)
									sprites[i][1]=playerPos[0]-46;
								else
									sprites[i][1]=0;
							}
							else
							{
								sprites[i][3]=0;
								if (playerPos[0]+playerWidth+46<mapColumns*23-54)
									sprites[i][1]=playerPos[0]+46;
								else
									sprites[i][1]=mapColumns*23-54;
							}
							ACT_ANIM   =new int[]{12, 12, 12, 12};
							ACT_FRAME  =new int[]{74, 74, 74, 74};
							if (sprites[i][7]>=ACT_ANIM.length-1)
							{
								teleportPhase=0;
								sprites[i][4]=0;
							}
							break;
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
						drawSprite(g, (bossImages[ACT_ANIM[sprites[i][7]]]), x, y, 0, 0, ACT_FRAME[sprites[i][7]], 59, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%ACT_ANIM.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				}
			}
        // Resets the clip to the full 128x160 area before returning.
        g.setClip(0,0,128,160);
    }
}
