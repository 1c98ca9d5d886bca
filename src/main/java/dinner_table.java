/*
 * A Processing sketch that lays out groups on a grid so that pairs of groups sit near target
 * distances. It runs in two phases that share the byte grid. In seed mode the user clicks or drags
 * to mark cells as blocked (-1) or free (0), and a right click fills the free cells with group
 * numbers. After that, each frame swaps two cells holding different groups and keeps the swap only
 * if the total score falls. Grid size, group shares, hues and target distances come from
 * setting.txt before the grid is allocated.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class dinner_table extends PApplet {

	String apptitle="dinner_table";
	String capturepath="capture";
	int nx=20,ny=10;
	int nfunc=3;						// 機能の数 
	/**
	 * Target distance between each pair of groups, indexed by cell value; row and column 0 are
	 * never read by score() because cells <= 0 are skipped.
	 */
	float R[][]={{99,1,1,1},{1,99,1,1},{1,1,99,10},{1,1,10,99}};		// 機能の関係

	/**
	 * Percent shares until seeding ends; after that N[0] is the blocked-cell count and N[1..nfunc]
	 * are cell counts.
	 */
	int N[]={0,26,25,47};						// 機能ごとの人数(%)
	int restrictColor;
	float cellColor[]={0,60,160,240};					// グリッドの機能色
	boolean seedmode=true;
	/**
	 * Cell values are -1 for blocked, 0 for free and unassigned, and 1..nfunc for a group; the
	 * extra row and column are never indexed.
	 */
	byte grids[][];					// 配置
	/**
	 * Per-cell share of the last score, shown when disp is not 0; allocated only when seeding
	 * ends.
	 */
	float eva[][];					// 評価値
	float minscore=Float.MAX_VALUE;		// スコア
	PVector cp;						// 交換セル1
	PVector cq;						// 交換セル2
	PFont font;						// 表示フォント
	PFont sfont;
	
	int disp=1;	
	boolean record=false;
	boolean capture=false;
	boolean autocapture=true;
	int interval=600;					// 自動捕捉の間隔
	int counter=0;						// カウンター
	RawDXF dxf;
	
	/**
	 * readsetting() must run before grids is allocated, so the array takes the loaded nx and ny.
	 */
	public void setup () {
		colorMode(HSB,360,100,100);
		font = loadFont("LucidaSansUnicode-16.vlw");
		sfont= loadFont("LucidaSansUnicode-10.vlw"); 
		restrictColor=color(0,0,30);
		readsetting();
		grids= new byte[nx+1][ny+1];
		size(screen.width-32, screen.height-64, P2D);
		cp=new PVector(-1,-1);
		cq=new PVector(-1,-1);
		seedmode=true;
	}
	
	public void draw () {
		
	if(seedmode){
			drawSeed();
			return;
		}
		autocaptureimage();
		captureimage();
		background(0);
		// cp and cq are picked and highlighted before the swap, so the frame shows the pair being
		// tried.
		exchange();
		drawgrid();
		byte valueP=grids[(int)cp.x][(int)cp.y];
		byte valueQ=grids[(int)cq.x][(int)cq.y];
		grids[(int)cp.x][(int)cp.y]=valueQ;
		grids[(int)cq.x][(int)cq.y]=valueP;
		float score=score();		
		if(minscore>score){
			minscore=score;
		}else{
			grids[(int)cp.x][(int)cp.y]=valueP;
			grids[(int)cq.x][(int)cq.y]=valueQ;
		}
		textFont(font);
		textAlign(LEFT,BOTTOM);
		stroke(255);
		fill(255);
		text(minscore,0,height);
	
	}

	public void mouseClicked(){
		
	if(seedmode){
			if(mouseButton==RIGHT){
				seedmode=false;
				int restricted=0;
				for(int x=0;x<nx;x++){		// 立入禁止の数
					for(int y=0;y<ny;y++){
						if(grids[x][y]<0) restricted++;
					}
				}
				N[0]=restricted;
				println("N[0]="+N[0]);
				for(int f=1;f<=nfunc;f++){						// 機能ごとの人数
					// Percent to cell count, truncated: with 180 free cells and 26%, 0.26*180=46.8
					// gives 46; cells left over from rounding stay 0.
					N[f]=(int)((N[f]/100.0f)*(nx*ny-restricted));
					println("N["+f+"]="+N[f]);
				}
				int func=1;
				int filled=0;
				// Fills column by column, skipping blocked cells, until each group has its count.
				for(int x=0;x<nx;x++){
					for(int y=0;y<ny;y++){
						if(grids[x][y]<0){
							continue;
						}
						if(filled<N[func]){
							grids[x][y]=(byte)func;
							filled++;
							continue;
						}
						func++;
						if(func>nfunc){
							// This break leaves only the inner loop, so the outer loop checks func
							// again.
							break;
						}
						grids[x][y]=(byte)func;
						filled=1;			
					}
					if(func>nfunc){
						break;
					}					
				}
				eva=new float[nx+1][ny+1];
				minscore=score();
				return;
			}
			int gridSize=getgridsize();
			int x=mouseX/gridSize;
			// Screen y grows downward but grid y grows upward, so the row is flipped; with
			// gridSize 40 and ny 10, mouseY 15 gives y=9.
			int y=ny-1-mouseY/gridSize;
			if(x>=nx||y<0) return;			// グリッドの外
			if(grids[x][y]<0){
				grids[x][y]=0;		
			}else{
				grids[x][y]=-1;
			}
		}else{
			// While running, a right click pauses the optimisation and a left click resumes it.
			if(mouseButton==RIGHT) noLoop();
			else if(mouseButton==LEFT) loop();
		}
	}
	
	public void mouseDragged(){		
		if(!seedmode) return;
		if(mouseButton==LEFT){		
			int gridSize=getgridsize();
			int px=pmouseX/gridSize;
			int py=ny-1-pmouseY/gridSize;
			int cx=mouseX/gridSize;
			int cy=ny-1-mouseY/gridSize;
			// Skipping a move inside the previous cell stops one drag from toggling the same cell
			// on every event.
			if(cx==px&&cy==py) return;					// 同じセルはスキップ
			if(cx<0||cx>=nx||cy<0||cy>=ny) return;		// グリッドの外
			if(grids[cx][cy]<0){
				grids[cx][cy]=0;		
			}else{
				grids[cx][cy]=-1;
			}
		}		
	}
	
	public void drawgrid(){
		int gridSize=getgridsize();
		for(int x=0;x<nx;x++){
			for(int y=0;y<ny;y++){
				stroke(240);		
				if(grids[x][y]<0){
					fill(restrictColor);
				}else{
					if(grids[x][y]==0) fill(0,0,70);
					else{
						fill((int)(cellColor[grids[x][y]]),50,100);
					}
				}
				rect(x*gridSize,(ny-y-1)*gridSize,gridSize,gridSize);
				stroke(0);

				textAlign(LEFT,TOP);
				int disp=this.disp;
				// Holding any key shows the other view: grid values or per-cell scores.
				if(keyPressed==true){
					disp=(disp==0)?1:0;
				}
				if(disp==0){
					fill(255);
					textFont(font);
					text(grids[x][y],x*gridSize,(ny-y-1)*gridSize);
				}else{
					fill(0);
					textFont(sfont);			
					text((int)(eva[x][y]),x*gridSize,(ny-y-1)*gridSize);
				}
			}
		}
		if(cp.x>=0&&cp.y>=0||cq.x>=0&&cq.y>=0){
			strokeWeight(3);
			stroke(255);
			fill(300,100,100);
			rect(cp.x*gridSize,(ny-cp.y-1)*gridSize,gridSize,gridSize);
			rect(cq.x*gridSize,(ny-cq.y-1)*gridSize,gridSize,gridSize);
			strokeWeight(1);
		}
	}
	
	/**
	 * For each assigned cell, sums |distance - R[a][b]| to every other assigned cell. Each pair is
	 * counted from both ends, so the total is twice the pair sum.
	 */
	public float score(){
		float total=0;
		for(int x=0;x<nx;x++){
			for(int y=0;y<ny;y++){
				PVector p=new PVector(x,y);
				byte valueP=grids[x][y];
				if(valueP<=0) continue;
				float rowSum=0;
				for(int x2=0;x2<nx;x2++){
					for(int y2=0;y2<ny;y2++){
						if(x==x2&&y==y2) continue;
						PVector q=new PVector(x2,y2);
						byte valueQ=grids[x2][y2];
						if(valueQ<=0) continue;
						rowSum+=abs(PVector.dist(p,q)-R[valueP][valueQ]);
					}
				}
				total+=rowSum;
				eva[x][y]=rowSum;
			}
		}
		return total;
	}
	
	/**
	 * Draws a random non-blocked cell, then a second one, and retries until their values differ.
	 */
	public void exchange(){
		int x,y,x2,y2;
		while(true){
			x=(int)(nx*random(1));
			y=(int)(ny*random(1));
			if(grids[x][y]<0) continue;
			do{
				x2=(int)(nx*random(1));
				y2=(int)(ny*random(1));
			}while(grids[x2][y2]<0);
			if(grids[x][y]!=grids[x2][y2]) break;
		}
		cp=new PVector(x,y);
		cq=new PVector(x2,y2);
	}	
		
	public void keyPressed(){
		if(key=='s'){
			record=true;
		}
		if(key=='a'){
			capture=!capture;		// capture
		}
		if(key=='g'){					// 任意の時点で捕捉 		
			saveimage(capturepath+"/"+apptitle+frameCount+".jpg");		
		}
		if(key=='t'){
			
		}
	
	}
	
	public void autocaptureimage(){
		if(autocapture){
			// True on counter 0 and then every interval calls; the file name uses the counter
			// after the increment, such as 1 and 601.
			if(counter++%interval!=0) return;
			record=true;
			saveimage(capturepath+"/"+apptitle+counter+".jpg");		// 自動での捕捉
		}
	}
	
	public void captureimage(){
		if(capture){
			saveimage(capturepath+"/"+apptitle+frameCount+".jpg");		// 自動での捕捉
		}
	}
	
	public void saveimage(String filename){
		PImage image=createImage(width,height,RGB);
		for(int x=0;x<width;x++){
			for(int y=0;y<height;y++){
				image.set(x,y,get(x,y));
			}
		}
		image.save(filename);		
	}	
	
	public int getgridsize(){
		// Largest square cell that fits both ways: width 1000 and height 400 with a 20x10 grid
		// give min(50,40)=40.
		return (min(width/nx,height/ny));
	}
	
	public void drawSeed(){
		int gridSize=getgridsize();
		textFont(font);
		textAlign(LEFT,TOP);	
		for(int x=0;x<nx;x++){
			for(int y=0;y<ny;y++){
				stroke(255);
				if(grids[x][y]<0){
					fill(restrictColor);
					rect(x*gridSize,(ny-y-1)*gridSize,gridSize,gridSize);
				}else{
					fill(0,0,50);
					rect(x*gridSize,(ny-y-1)*gridSize,gridSize,gridSize);
				}
			}
		}
	}

	public void readsetting(){
		String setting[]=loadStrings("setting.txt");
		println("setting text "+setting.length+" lines");
		for(int line=0;line<setting.length;line++){
			String str[]=splitTokens(setting[line],", \t");
			if(line==0){
				if(str.length>0) nx=parseInt(str[0]);
				println("nx "+nx);
			}else if(line==1){
				if(str.length>0) ny=parseInt(str[0]);
				println("ny "+ny);
			}else if(line==2){
				if(str.length>0) nfunc=parseInt(str[0]);
				// Resizes the tables to the new group count, so the later lines must follow this
				// one.
				N=new int[nfunc+1];
				cellColor=new float[nfunc+1];
				R=new float[nfunc+1][nfunc+1];
				println("nfunc "+nfunc);
			}else if(line==3){
				N=new int[str.length+1];
				for(int k=0;k<str.length;k++){
					if(str[k].equals("//")) break;
					N[k]=parseInt(str[k]);
					println("N["+k+"]="+N[k]+"%");
				}
			}else if(line==4){
				cellColor=new float[str.length+1];
				for(int k=0;k<str.length;k++){
					if(str[k].equals("//")) break;
					cellColor[k]=parseFloat(str[k]);	
					println("("+k+")"+str[k]+":");
				}
			}else if(4<line&&line<5+nfunc+1){
					println("["+line+"]");
					for(int k=0;k<str.length;k++){
						if(str[k].equals("//")) break;
						println("("+k+")"+str[k]+":");
						R[line-5][k]=parseFloat(str[k]);	
					}
			}
		}
		println("nx "+nx);
		println("ny "+ny);
		println("nfunc "+nfunc);
	}
	
	static public void main(String args[]) {
		PApplet.main(new String[] {"--present", "--bgcolor=#666666", "--stop-color=#cccccc", "dinner_table" });
	}
}
