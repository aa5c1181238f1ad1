/*
 * Loads a tile map and its overlay cells from packed resource data, then draws the visible part to
 * the screen through a 144x144 back buffer that wraps around in both axes. The constructor must
 * run first: it fills the static cell arrays, picks a region's tables from GameCanvas.dataTable and
 * creates the buffer. clampScroll keeps Game.cameraX and cameraY inside the map's edges. render
 * then redraws only the cells newly exposed since its last call and blits the buffer to
 * GameCanvas.graphics. unload drops the loaded data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HudRenderer
{
	
	/**
	 * Once a region is chosen, its pair is passed as the two arguments of GameCanvas.loadMainData.
	 */
	private static final int[][] regionChunks={
		{9674,951},{10625,695},{11320,706},
	};
	// maps the level's region type to an index into the region tables
	private static final byte[] variantTable={1,0,2,0,1};
	/**
	 * Per region, a 3x3 pattern indexed by [map row % 3][map column % 3] that picks the background
	 * image from tileImages; tileTransformTable gives the Sprite transform for the same slot,
	 * where 0 draws the image unchanged.
	 */
	private static final byte[][][] tileImageIndexTable={
		{{0,1,0},{2,3,2},{0,1,0}},
		{{0,0,0},{1,1,1},{2,2,2}},
		{{0,0,0},{1,1,1},{2,2,2}},
	};
	private static final byte[][][] tileTransformTable={
		{{0,0,2},{0,0,0},{1,0,3}},
		{{0,0,0},{0,0,0},{0,0,0}},
		{{0,0,0},{0,0,0},{0,0,0}},
	};
	/**
	 * Map rows startRow to startRow+rowSpan-1 are the band that the second data block patches.
	 */
	private static int rowSpan;
	private static int startRow;
	private static Image overlayImage;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Big-endian 16-bit header values: the camera position at which the map's left or top edge
	 * sits at the view's edge.
	 */
	private static int offsetX;
	private static int offsetY;
	/**
	 * Map size in pixels minus the offset; with mapWidth 20 this is 320-offsetX, which bounds the
	 * camera so the map's right edge stops at screen x 128.
	 */
	private static int scrollRangeX;
	private static int scrollRangeY;
	private static byte overlayBase;
	private static Image tileSheet;
	private static byte[] cellTiles;
	private static byte[] cellTransforms;
	private static int emptyTile;
	private static Image[] tileImages;
	private static byte[][] activeImageIndex;
	private static byte[][] activeTransform;
	// incremental render cache: 144x144 wrap-around buffer of the visible cells
	private static Image backBuffer;
	private static Graphics bufferGraphics;
	/**
	 * Exclusive cell rectangle held in the back buffer. All zero means empty, so the first render
	 * fails the overlap test and draws the whole view.
	 */
	private static int cachedLeft;
	private static int cachedRight;
	private static int cachedTop;
	private static int cachedBottom;
	
	public HudRenderer()
	{
		GameCanvas.openResource("/w");
		tileSheet = GameCanvas.loadImage(0,3042);
		GameCanvas.loadMainData(3042,3184);
		// Header: width and height bytes, two 16-bit offsets, four skipped bytes, the empty tile
		// id, width*height transform bytes (cellTransforms), width*height tile ids, then overlayBase.
		int pos=0,n;
		mapWidth=GameCanvas.packedData[pos++]&255;
		mapHeight=GameCanvas.packedData[pos++]&255;
		offsetX=(GameCanvas.packedData[pos++]&255)<<8;
		offsetX|=GameCanvas.packedData[pos++]&255;
		offsetY=(GameCanvas.packedData[pos++]&255)<<8;
		offsetY|=GameCanvas.packedData[pos++]&255;
		pos++;
		pos++;
		pos++;
		pos++;
		emptyTile=GameCanvas.packedData[pos++]&255;
		n=mapWidth*mapHeight;
		cellTransforms=new byte[n];
		for(int i=0;i<n;i++){
			cellTransforms[i]=GameCanvas.packedData[pos++];
		}
		cellTiles=new byte[n];
		for(int i=0;i<n;i++){
			cellTiles[i]=GameCanvas.packedData[pos++];
		}
		overlayBase=GameCanvas.packedData[pos];
		overlayImage=GameCanvas.loadImage(6226,1250);
		GameCanvas.loadMainData(7476,2198);
		pos=0;
		rowSpan=GameCanvas.packedData[pos++]&255;
		startRow=GameCanvas.packedData[pos++]&255;
		int start=startRow*mapWidth;
		int end=(startRow+rowSpan)*mapWidth;
		// Only cells still empty take a new transform byte; other cells consume one byte and keep
		// theirs, so the stream always holds one byte per band cell.
		for(int i=start;i<end;i++){
			if((cellTiles[i]&255)==emptyTile){
				cellTransforms[i]=GameCanvas.packedData[pos++];
			}
			else{
				pos++;
			}
		}
		// Ids are stored shifted past overlayBase so drawTiles can tell overlay cells from
		// tile-sheet cells; with overlayBase 30, a stream value of 2 is stored as 33 and later
		// drawn from overlayImage row (33-30-1)*16 = 32.
		for(int i=start;i<end;i++){
			if((cellTiles[i]&255)==emptyTile){
				byte v=GameCanvas.packedData[pos++];
				if((v&255)!=emptyTile){
					cellTiles[i]=(byte)(v+overlayBase+1);
				}
			}
			else{
				pos++;
			}
		}
		// The entry is 1-based, so values 1 to 5 select the five variantTable entries.
		byte tableIndex=variantTable[GameCanvas.dataTable[12][0]-1];
		int chunkOffset=regionChunks[tableIndex][0];
		int chunkLength=regionChunks[tableIndex][1];
		activeImageIndex=tileImageIndexTable[tableIndex];
		activeTransform=tileTransformTable[tableIndex];
		GameCanvas.loadMainData(chunkOffset,chunkLength);
		GameCanvas.loadSecondaryData(12026,48);
		tileImages=Game.loadTileSet(41,0,48,48);
		GameCanvas.clearBuffers();
		backBuffer=Image.createImage(144,144);
		bufferGraphics=backBuffer.getGraphics();
		cachedLeft=0;
		cachedTop=0;
		cachedRight=0;
		cachedBottom=0;
		scrollRangeX=(mapWidth<<4)-offsetX;
		scrollRangeY=(mapHeight<<4)-offsetY;
		return;
	}
	
	
	public static final void unload(boolean releaseTileSheet)
	{
		overlayImage=null;
		cellTiles=null;
		cellTransforms=null;
		if(releaseTileSheet){
			tileSheet=null;
		}
		tileImages=null;
		activeImageIndex=null;
		activeTransform=null;
		backBuffer=null;
		bufferGraphics=null;
		return;
	}
	
	
	public static final void clampScroll()
	{
		// The view is 128 pixels wide and spans y 14 to 133. The first test wins, so a map smaller
		// than the view is pinned to its offset.
		if(Game.cameraX>offsetX){
			Game.cameraX=offsetX;
		}
		else if(Game.cameraX<128-scrollRangeX){
			Game.cameraX=128-scrollRangeX;
		}
		if(Game.cameraY>offsetY+14){
			Game.cameraY=offsetY+14;
		}
		else if(Game.cameraY<133-scrollRangeY){
			Game.cameraY=133-scrollRangeY;
		}
		return;
	}
	
	
	// draws cells [left,right) x [top,bottom) into the wrap-around back buffer
	private static final void drawTiles(int left,int top,int right,int bottom)
	{
		if(left==right||top==bottom){
			return;
		}
		// A cell always lands at its map pixel modulo 144 in the buffer. Nine 16-pixel cells cover
		// the up to nine columns or rows that a view of 128 or 119 pixels can touch.
		int bufX=(left<<4)%144;
		int bufY=(top<<4)%144;
		int cellIndex=left+top*mapWidth;
		int skip=mapWidth-(right-left);
		int patternColumn,patternRow;
		// The pattern phase comes from the map coordinates, not the redraw start, so partial
		// redraws line up with earlier ones.
		patternRow=top%3;
		for(int y=top;y<bottom;y++){
			patternColumn=left%3;
			int bx=bufX;
			for(int x=left;x<right;x++){
				int id=cellTiles[cellIndex]&255;
				int trans;
				if((trans=activeTransform[patternRow][patternColumn])==0){
					bufferGraphics.drawImage(tileImages[activeImageIndex[patternRow][patternColumn]],bx,bufY,Graphics.LEFT|Graphics.TOP);
				}
				else{
					bufferGraphics.drawRegion(tileImages[activeImageIndex[patternRow][patternColumn]],0,0,16,16,trans,bx,bufY,Graphics.LEFT|Graphics.TOP);
				}
				if(id!=emptyTile){
					if(id>overlayBase){
						bufferGraphics.drawRegion(overlayImage,0,(id-overlayBase-1)<<4,16,16,cellTransforms[cellIndex],bx,bufY,Graphics.LEFT|Graphics.TOP);
					}
					else{
						bufferGraphics.drawRegion(tileSheet,0,id<<4,16,16,cellTransforms[cellIndex],bx,bufY,Graphics.LEFT|Graphics.TOP);
					}
				}
				cellIndex++;
				bx+=16;
				if(bx>=144){
					bx-=144;
				}
				patternColumn++;
				if(patternColumn>=3){
					patternColumn=0;
				}
			}
			// Moves cellIndex from the end of this row's range to column left of the next row.
			cellIndex+=skip;
			bufY+=16;
			if(bufY>=144){
				bufY-=144;
			}
			patternRow++;
			if(patternRow>=3){
				patternRow=0;
			}
		}
		return;
	}
	
	
	public static final void render()
	{
		// Left and top round down and right and bottom round up, giving an exclusive range of
		// partly visible cells.
		int left=(offsetX-Game.cameraX)>>4;
		int top=(14+offsetY-Game.cameraY)>>4;
		int right=(128+offsetX-Game.cameraX+16-1)>>4;
		int bottom=(133+offsetY-Game.cameraY+16-1)>>4;
		if(left!=cachedLeft||top!=cachedTop||right!=cachedRight||bottom!=cachedBottom){
			// when the new view overlaps the cached one, only the newly exposed rows and columns are drawn
			if(left<cachedRight&&right>cachedLeft&&top<cachedBottom&&bottom>cachedTop){
				int colTop,colBot;
				if(top<cachedTop){
					drawTiles(left,top,right,cachedTop);
					colTop=cachedTop;
					colBot=bottom;
				}
				else{
					drawTiles(left,cachedBottom,right,bottom);
					colTop=top;
					colBot=cachedBottom;
				}
				if(left<cachedLeft){
					drawTiles(left,colTop,cachedLeft,colBot);
				}
				else{
					drawTiles(cachedRight,colTop,right,colBot);
				}
			}
			else{
				drawTiles(left,top,right,bottom);
			}
			cachedLeft=left;
			cachedRight=right;
			cachedTop=top;
			cachedBottom=bottom;
		}
		// Screen x splitX is where buffer column 0 appears. For example, cameraX-offsetX = -20 gives
		// -20 % 144 = -20, then 124, so buffer columns 20 to 143 fill screen x 0 to 123.
		int splitX=((Game.cameraX-offsetX)%144);
		if(splitX<0){
			splitX+=144;
		}
		int splitY=((Game.cameraY-14-offsetY)%144);
		if(splitY<0){
			splitY+=144;
		}
		int rightWidth=128-splitX;
		int lowerHeight=119-splitY;
		int wrapX=144-splitX;
		int wrapY=144-splitY;
		int splitScreenY=splitY+14;
		// the wrapped buffer is blitted as up to four quadrants meeting at (splitX, splitScreenY), each placed
		// by its top-left corner: MicroEmulator puts a region anchored RIGHT or BOTTOM one pixel
		// right of or below the edge, which left screen column 0 and row 14 undrawn
		if(lowerHeight>=0){
			if(rightWidth>=0){
				GameCanvas.graphics.drawRegion(backBuffer,0,0,rightWidth,lowerHeight,Sprite.TRANS_NONE,splitX,splitScreenY,Graphics.LEFT|Graphics.TOP);
			}
			GameCanvas.graphics.drawRegion(backBuffer,wrapX,0,splitX,lowerHeight,Sprite.TRANS_NONE,0,splitScreenY,Graphics.LEFT|Graphics.TOP);
		}
		if(rightWidth>=0){
			GameCanvas.graphics.drawRegion(backBuffer,0,wrapY,rightWidth,splitY,Sprite.TRANS_NONE,splitX,14,Graphics.LEFT|Graphics.TOP);
		}
		GameCanvas.graphics.drawRegion(backBuffer,wrapX,wrapY,splitX,splitY,Sprite.TRANS_NONE,0,14,Graphics.LEFT|Graphics.TOP);
		return;
	}
	
	
}
