import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public int stage = 1;
    public int level = 1;
    public int horizonY = 70;
    public int animTick2 = 0;
    public boolean paused2 = false;

	public  int screenState;
	
    public  int columns;    //地图的列数
    public  int rowCount;    //地图的行数

    public Image[] bgFrames = null;
    public Image[] boardImages = null;
    public Image[] coinImages = null;
    public Image[] altSprites = null;
    public Image[] actorImages = null;
    public Image[] tileImages = null;
    public Image[] buttonImages = new Image[3];
    public Image[] enemyFrames = null;	    

    private int[] playerPos=new int[2];     //当前主人物所在的坐标[0]=x,[1]=y
    private int[] cameraPos =new int[2];     //镜头坐标 [0]=x,[1]=y
    
    public int[][] drops=null;//每行数据: [1]=x, [2]=y, [3]=触发标志
    public int dropCount=0;    
    
    public boolean bigMode=false;
    public int playerWidth=29;

    public int lives =4;         //当前获得生命量
    public int baseSpeed = 4;          //生命上限
    
    
    public int ammo = 4;
    
    public int bulletTimer = 0;
    
    public int bonusTimer = 0;

    public int counter;

	public boolean moveFlag;
	
	public int bubbleType;
	public int activeEntityIndex;
	public boolean bubbleActive;
	public int bubbleFrame;	

	//气泡动画帧序列
	public static final int[] bubbleSequence;
    
	
    /**
     * A counts as touching B only when A's whole width lies inside B widened by 23 px on each
     * side. Direction 0 tests A's bottom edge against B's top, with tolerance px of slack; any
     * other direction tests A's top edge against B's bottom.
     */
    private static boolean overlaps(int tolerance, int topAABB, int leftAABB, int heightAABB, int widthAABB, int topBBB, int leftBBB, int heightBBB, int widthBBB, int direction)
    {
        //横向须重叠 (两边各留23像素余量)
        if(leftBBB-23< leftAABB && leftBBB+ widthBBB+23> leftAABB+ widthAABB)
        {
            if (0 == direction)
            {
	            if(topBBB - tolerance <= topAABB+heightAABB
	                && topBBB+ heightBBB  >  topAABB+heightAABB)
	            return true;
            }
            else
            {
                if(topBBB+heightBBB+ tolerance  >=topAABB
    	            && topBBB < topAABB)
                return true;
            }
            return false;
        }
        return false;
    }
	
	public int animTick;
	public int score;
	
	private void drawEntities(Graphics g)
    {
	for (int i = 0; i < dropCount; i++)
    {
	    //只画在屏幕范围内的物品
	    if(drops[i][1]-cameraPos[0]<=128 && drops[i][1]-cameraPos[0]>=-30)
	    {
	        g.drawImage(this.enemyFrames[12], drops[i][1] - cameraPos[0], drops[i][2] - cameraPos[1], 0);
	        if (this.stage == 0 && moveFlag ) 
	        {
	        	if(animTick%4<2){
	        		g.drawImage(this.tileImages[47], drops[i][1]+3 - cameraPos[0], drops[i][2]-20 - cameraPos[1], 0);
	        		g.drawImage(this.tileImages[33], drops[i][1]+10 - cameraPos[0], drops[i][2]-12 - cameraPos[1], 0);
	        	}
	        }
	    }
    }	
	}
	
	private void drawBubble(Graphics g){
		if(bubbleActive){
			
			// Frames 0..4 rise 4 px per frame, e.g. frame 3 is drawn 22 px above the player.
			// bubbleType must be at least 2 while active.
			if(bubbleFrame>=0 && bubbleFrame<=4){
				if(!bigMode){
					g.drawImage(this.enemyFrames[bubbleType - 2], this.playerPos[0] - cameraPos[0]+10, this.playerPos[1] - cameraPos[1]-10-bubbleFrame*4, 0);
				}else{
				    g.drawImage(this.enemyFrames[bubbleType - 2], this.playerPos[0] - cameraPos[0]+30, this.playerPos[1] - cameraPos[1]-10-bubbleFrame*4, 0);
				}
				bubbleFrame++;
				return;
			}
			if(bubbleFrame>=5){
				if(!bigMode){
				    g.drawImage(this.enemyFrames[bubbleSequence[bubbleFrame-5]], this.playerPos[0] - cameraPos[0]+10, this.playerPos[1] - cameraPos[1]-15, 0);
				}else{
				    g.drawImage(this.enemyFrames[bubbleSequence[bubbleFrame-5]], this.playerPos[0] - cameraPos[0]+30, this.playerPos[1] - cameraPos[1]-15, 0);	
				}
				bubbleFrame++;
				// Frames 5..10 index bubbleSequence[0..5]. After frame 10 the counter is 11, so
				// 11-5=6>5 ends the bubble.
				if(bubbleFrame-5>5)//画完6张气泡
	            {
					bubbleActive=false;
					bubbleFrame=0;
					bubbleType=0;
					// Clearing the trigger flag lets this drop fire a bubble again.
					drops[activeEntityIndex][3]=0;
	            }
			}
		}
	}


    //给予道具效果
    private  void applyUpgrade(int newItem)
    {
    	switch(newItem)
    	{
    	case	4:
    	{
			// baseSpeed is the life cap here. Lives never go above it.
			if (lives >=baseSpeed)
			break;
			lives =lives +1;
			break;
    	}
    	case	5:
    	{
			// Adds 3 while at most 99, so it can reach 102.
			if(bulletTimer>99){
				    break;
			}
			bulletTimer+=3;
			break;
    	}
    	case	6:
    	{
			if (lives >=baseSpeed)
			break;
			lives = baseSpeed;
			break;
    	}
    	case	7:
    	{
			// Ammo can reach 100.
			if(ammo >99){
			    break;
			}
			ammo++;
			break;
    	}
    	case	8:
    	{
			// The life cap grows one at a time up to 7.
			if(baseSpeed>=7){
				    break;
			}
			baseSpeed++;
			break;
    	}
    	default:
    		break;
    	}
    }
    
    //画面板: 平铺底图后画边框与四角
    private  void drawPanel(Graphics g,  int nLeft, int nTop, int nWidth,
	        int nHeight){
		// One extra 64 px block covers the remainder, e.g. width 100 gives 2 blocks. The 5 px
		// inset clip keeps the tiles inside the border.
		int nWidthBlock = nWidth / 64 + 1;
		int nTempWidth = nWidth / 16 + 1;
		int nHeightBlock = nHeight / 64 + 1;
		int nTempHeight = nHeight / 16 + 1;
			
		g.setClip(nLeft + 5, nTop + 5, nWidth -10,
					nHeight -10);				
		
		for (int i = 0; i < nWidthBlock; i++)
		{
			for (int j = 0; j < nHeightBlock; j++)
			{
				g.drawImage( this.tileImages[16], nLeft+i*64, nTop+j*64, 0);
			}
		}
		
		// Restores the full 128x160 screen clip before the border is drawn.
		g.setClip(0, 0, 128, 160);
		// Edge pieces start 16 px in, which leaves the corners free. Width 100 gives 7-3=4 pieces.
		for (int i = 0; i < nTempWidth-3; i++) {
				g.drawImage( this.tileImages[13], nLeft	+ 16 + i * 16, nTop + 4, 0);
				g.drawImage( this.tileImages[13], nLeft + 16 + i * 16, nTop + nHeight - 7, 0);							
		}
	
		for (int i = 0; i < nTempHeight-3; i++)
		{
			g.drawImage( this.tileImages[14], nLeft + 3, nTop + 16 +i * 16, 0);
			g.drawImage( this.tileImages[14], nLeft + nWidth - 6, nTop + 16 + i * 16, 0);
		}
	
		g.drawImage( this.tileImages[12], nLeft, nTop, 0);
		drawSprite(g, this.tileImages[12], nLeft + nWidth - 40, nTop, 0, 0, 40, 40, 2);
		drawSprite(g,  this.tileImages[12], nLeft, nTop + nHeight - 40, 0, 0, 40, 40, 1);
		drawSprite(g,  this.tileImages[12], nLeft + nWidth - 40, nTop + nHeight - 40, 0, 0, 40, 40, 3);
		
	}	
	


	public ScoreTable ScoresTab;
	public int[] scorearr;
	
	//读取排行榜
	private void loadTopScores() {
		int i;
        ScoresTab.load();
        int length = this.scorearr.length;
        i = 0;
        // ScoresTab.scores must hold at least as many entries as scorearr.
        while (i < length)
        {
            this.scorearr[i] = ScoresTab.scores[i];
            i++;            
        } 
	}
	
	//更新榜单
	private void commitScore(){	
		insertScore();
		for (int i = 0; i < ScoresTab.scores.length; i++)
        {
			ScoresTab.scores[i] = this.scorearr[i];
        }
        ScoresTab.save();
	}
	
	//把当前分数插入降序排行
	private void insertScore()
    {
		int i = 0;
		// Stops at the first entry not above the score, so a tie goes ahead of the equal entry.
		// Example: [90,70,50,30,10] with 60 gives i=2 and [90,70,60,50,30].
		while (i < this.scorearr.length && this.scorearr[i] > this.score){
			i += 1;
		}
		// Only the first five slots take a new score. Shifting down drops the last entry.
		if (i < 5){
			int j;
			for (j = this.scorearr.length - 1; j > i; --j){
				this.scorearr[j] = this.scorearr[j - 1];
			}
			this.scorearr[i] = this.score;
		}
    }
	
	//读取游戏进度
	private void loadProgress(){
		RecordStore rs;
		try{
			rs = RecordStore.openRecordStore("CHAPTER1228", true);
    		if (rs.getNumRecords() > 0 )
    		{
    			// Record 1 is the first record ever added by saveProgress. Fields are read in the
    			// order they are written there: stage, level, score, baseSpeed.
    			byte progressData[] = rs.getRecord(1);
    			DataInputStream is =  new DataInputStream(  new ByteArrayInputStream(progressData)); 
    	        this.stage = is.readInt();
    	        this.level = is.readInt();
    	        this.score = is.readInt();
    	        this.baseSpeed = is.readInt();
    		}	    		
	    	rs.closeRecordStore();		    		  
		}catch (Exception e){
			//Can not load rms
        	e.printStackTrace();
		}
	}
	
	//保存游戏进度
	private void saveProgress(){
		try{
			// The ranking is rewritten only when the score beats the fifth entry.
			if(score>scorearr[4]){
				this.commitScore();
			}
			
	    	RecordStore rs = RecordStore.openRecordStore("CHAPTER1228", true);
	    	ByteArrayOutputStream  bo = new ByteArrayOutputStream();
	    	DataOutputStream output = new DataOutputStream(bo);
	    	output.writeInt(this.stage);
	    	output.writeInt(this.level);		    	
	    	output.writeInt(this.score);	
	    	output.writeInt(this.baseSpeed);	
	    	
	    	if(rs.getNumRecords() > 0  ){
	    		rs.setRecord(1, bo.toByteArray(), 0, bo.toByteArray().length);
	    	}else{
	    		rs.addRecord(bo.toByteArray(), 0, bo.toByteArray().length);
	    	}			    	
	    	
	    	rs.closeRecordStore();
	    	
		}catch ( Exception e ){
			//Can not save rms
        	e.printStackTrace();
		}		    	 
	}
	

	private void drawHud(Graphics g){
		g.drawImage(this.tileImages[44], 2, 2, 0);
		
		if (bigMode)
		{
		g.setColor(0xFF0000);
		g.fillRect(this.toRelative(this.playerPos)[0] + playerWidth/2,
            this.toRelative(this.playerPos)[1] + 10, (24 - bonusTimer/20), 2);    //大型状态时画一个红色长条
		}
		//画生命上限与当前生命
		for ( int i = 0; i < this.baseSpeed; i++ ){
			g.drawImage(this.tileImages[45], 30 + 14 * i, 5, 0);
		}
	
		// Filled lives are drawn over the empty cap slots at the same x, so lives must not exceed
		// baseSpeed.
		for ( int i = 0; i < this.lives; i++ ){
			g.drawImage(this.tileImages[46], 30 + 14 * i, 5, 0);
		}
		
		g.drawImage(this.enemyFrames[3] , 30 ,  20, 0);
		drawNumber(g, String.valueOf(bulletTimer), this.tileImages, 75, 25, 15, 0);
	
		g.drawImage(this.enemyFrames[5] , 75 ,  22, 0);
		drawNumber(g, String.valueOf(ammo), this.tileImages, 125, 25, 15, 0);
	
		drawNumber(g, String.valueOf(score), this.tileImages,
	        45, 150, 9, 28);
		
		g.drawImage(this.tileImages[17], 112, 146+animTick%4, 0);
	}

	//数字右对齐画在x左侧, 每位用font[def + 数字]
	private static void drawNumber(Graphics g, String sNum, Image [] font, int x, int y, int space, int def){
		char[] digits = sNum.toCharArray();
	
		for(int i = digits.length - 1; i >= 0; i--)
		{
		 	// Subtracting 48 maps '0'..'9' to 0..9, so sNum should hold digits only. The last
		 	// digit ends space px left of x. Example: "42" at x 75, space 15 puts '2' at 60 and
		 	// '4' at 45. Anchor 20 is TOP|LEFT.
		 	g.drawImage(font[digits[i] - 48 + def], x - space
		    * (digits.length - i),
		    y, 20);
		}
	
	}
	
	private void resetFrame(){
		short[] shortSeq = new short[4];
		shortSeq[1] = 1;
		shortSeq[3] = 2;
		short[] longSeq = new short[8];
		longSeq[2] = 2;
		longSeq[3] = 2;
		longSeq[4] = 1;
		longSeq[5] = 1;
		longSeq[6] = 2;
		longSeq[7] = 2;
		animTick = 0;
	}
	
	
	
	private void checkStageAdvance(){
        // columns*23 is the map width in px. The level ends when the player's right side reaches
        // it, e.g. 100 columns and width 29 give x 2271.
        if (this.stage == 0 && this.playerPos[0]>=this.columns*23-this.playerWidth)
        {
            this.stage = 1;
            // screenState is set before saving, and stage 0 keeps its current level.
            this.screenState = 11;
            saveProgress();
            return;
        }
        
		if (this.stage==1)
		{
		    // Level 5 of stage 1 never advances here.
		    if (this.level == 5)
		    {
		        return;
		    }
		    if (this.playerPos[0]>=this.columns*23-this.playerWidth)
		    {
		        this.level = this.level + 1;
		        this.screenState = 11;
		        saveProgress();
		    }
		}
		
		if (this.stage==2)
		{
		    switch (this.level){
		    	case 1:
		    		if (this.playerPos[0]>=this.columns*23-this.playerWidth
		    			&& this.playerPos[1]<115)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();			    			
		    		}
		    		break;
		    			
		    	case 2:
		    		if (this.playerPos[0]>=this.columns*23-this.playerWidth
		    			&& this.playerPos[1]<184)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();
		    		}
		    		break;
		    		
		    	case 3:
		    		// This level ends at the bottom rows instead, with a 10 px earlier x
		    		// threshold.
		    		if (this.playerPos[0]>=this.columns*23-this.playerWidth-10
		    			&& this.playerPos[1]>(this.rowCount-3)*23-10)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();
		    		}
		    		break;
		    		
		    	case 4:
		    		if (this.playerPos[0]>=this.columns*23-this.playerWidth
		    			&& this.playerPos[1]<161)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();
		    		}
		    		break;		    		
		    }			
		}
		
		if (this.stage==3)
		{
		    // Levels 4 and 6 of stage 3 never advance here.
		    if (this.level==4)
		    {
		        return;
		    }
		    
		    if (this.level==6)
		    {
		        return;
		    }
		    
		    if (this.level==5)
		    {
		        if (this.playerPos[0]>=this.columns*23-this.playerWidth
		        	&& this.playerPos[1]<115)
		        {
		            this.level = this.level + 1;
		            this.screenState = 11;
		            saveProgress();
		        }
		    } 
		    else     
			{
			    if (this.playerPos[0]>=this.columns*23-this.playerWidth)
			    {
			        this.level = this.level + 1;
			        this.screenState = 11;
			        saveProgress();
			    }					    
			} 
		}
		
        if (this.stage == 99 && this.playerPos[0]>=this.columns*23-this.playerWidth)
        {
            // Stage 99 hands over to stage 3, starting again at level 1.
            this.stage = 3;
            this.level = 1;
            this.screenState = 11;
            saveProgress();
            return;
        }
	}
}
