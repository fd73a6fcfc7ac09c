/*
 * Runs a MIDP game shell: a splash canvas, then a title canvas, then a main menu that leads to a
 * mission list, sound settings, and help and about alerts. Progress and the sound setting are each
 * kept in their own record store as one UTF string holding an integer. The save methods delete
 * every record before adding one, and the readers keep the last record they enumerate. Choosing a
 * mission starts looped MIDI music when sound is on and builds a GameScreen whose exit command
 * comes back to LevelMenu, which may save higher progress and rebuilds the list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Suhov extends MIDlet {
    private Display display;
    private MainMenu menu;
    private SplashScreen splash;  
    private IntroScreen intro;
    private GameScreen world;
    /**
     * Must be the list on screen, because LevelMenu.commandAction reads the selected index from
     * this field rather than from the list it is called on.
     */
    public LevelMenu gameCommandList;
    public SoundOptions prop;
    /**
     * Holds the highest unlocked progress value, read by LevelMenu and rewritten by saveLevel.
     */
    private RecordStore levelStore;
    /**
     * Holds the sound flag written by saveSound; 1 means music on, 0 means off.
     */
    private RecordStore soundStore;
    /**
     * Flag shared by LevelMenu and SoundOptions; only the value 1 plays or restarts music.
     */
    public int sound = 0;
    public int level;
    public int lev;
    /**
     * Music player of the most recently started mission, shared so SoundOptions and the exit
     * command can stop or restart it.
     */
    public Player p;


    /**
     * Passing true creates both stores on first run; a store failure propagates out of the
     * constructor.
     */
    public Suhov() throws RecordStoreException{
        levelStore = RecordStore.openRecordStore("level",true);
        soundStore = RecordStore.openRecordStore("sound",true);
    }
    
    /**
     * Only the splash is built here; each later screen is created by the key or command handler of
     * the screen before it.
     */
    public void startApp() {
        display = Display.getDisplay(this);
        splash = new SplashScreen();
        display.setCurrent(splash);
    }

    public void pauseApp() {
    }

    /**
     * The main menu's exit entry calls this with true to end the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
 
    /**
     * Main menu
     */
    
    public Command exitWorld = new Command("Выход",Command.EXIT,0);
    
    /**
     * Implicit list, so picking an entry fires List.SELECT_COMMAND into commandAction.
     */
    public final class MainMenu extends List implements CommandListener {
        private Image icon;          
        public MainMenu() {
             super("Товарищ Сухов",Choice.IMPLICIT);
             try {
                    icon = Image.createImage("/icon.png");
                } catch(java.io.IOException e) {
                    System.out.println(e.getMessage());
                }
            setCommandListener(this);            
            // The order of these appends fixes the indexes used by the switch below.
            append("  Игра", icon);   
            append("  Музыка", icon);  
            append("  Помощь", icon);
            append("  Об игре", icon); 
            append("  Выход", icon);  
        }
        
        private String aboutText = "Copyright © 2005 Orbitrix.  All rights reserved.\n"+
        		                   "«Товарищ Сухов и квест сталкера» - создана по мотивам онлайн игры Orbitrix.\n" +
        		                   " Легендарный товарищ Сухов решил получить профессию сталкера. Все бы ничего, " +
        		                   "пройти 3 дороги - дело привычное. Но дороги хорошо охраняются клановыми " +
        		                   "боевиками, которым не нравятся посторонние люди на их территории. Вот и приходится " +
        		                   "Сухову отстреливать и боевиков-камикадзе и вражескую технику. Лишь мирные жители " +
        		                   "имеют шанс остаться в живых. Вас ожидают 9 уровней с все более и более сложными " +
        		                   "противниками. Только истинный сталкер не бросит дело на половине пути.\n" +
        		                   "Остальные игры по мотивам Orbitrix можно найти на сайте games.orbitrix.example\n";
        		                   
        private String helpText = "Движение:\n"+
                                   "«Влево» - кнопка ВЛЕВО или «4»\n"+ 	       
        		                   "«Вправо» - кнопка ВПРАВО или «6»\n" +        
        		                   "«Выстрел» - кнопка FIRE или «5»\n" +         
        		                   "«Перезарядка» - кнопка ВВЕРХ или ВНИЗ\n";   
        		                   
     
        public void commandAction(Command c, Displayable s) {
            if(c == List.SELECT_COMMAND) {
                // Reads the selection through the outer menu field, which the intro screen and the
                // menu-returning handlers always set to the menu they show.
                switch (menu.getSelectedIndex()) {
                    case 0: {
                        gameCommandList = new LevelMenu();
                        display.setCurrent(gameCommandList);
                        break;
                    }
                    case 1: {
                    	// The SoundOptions constructor puts its own form on the display.
                    	prop = new SoundOptions();
                        break;
                    }
                    case 2: {
                        Alert about = new Alert("Help");
                        // A FOREVER timeout keeps the alert until the user dismisses it, after
                        // which the display returns to this menu.
                        about.setTimeout(Alert.FOREVER);
                        about.setString(helpText);
                        display.setCurrent(about);
                        break;
                    }
                    case 3: {
                        Alert about = new Alert("About Game");
                        about.setTimeout(Alert.FOREVER);
                        about.setString(aboutText);
                        display.setCurrent(about);
                        break;
                    }
                     case 4: {
                        destroyApp(true); 
                        break;
                    }
                }
            }
        }
    }
  
    public final class LevelMenu extends List implements CommandListener {
        private Command backCommand = new Command("Назад",Command.SCREEN,1);   
        private Image icon;    
        public LevelMenu() {
            super("Миссии",Choice.IMPLICIT);
            addCommand(backCommand);
            setCommandListener(this);
            try {
                icon = Image.createImage("/icon.png");
            } catch(java.io.IOException e) {
                System.out.println(e.getMessage());
            }
            // Local that shadows the outer field; it stays 0 when the store is empty, so only the
            // first mission is listed.
            int level = 0;
            RecordEnumeration re;
            try {
                if ((re=levelStore.enumerateRecords(null,null,false)).numRecords() > 0){
                    while(re.hasNextElement()){
                        int recordId= re.nextRecordId();
                        byte[] data = levelStore.getRecord(recordId);
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
 
                        try {
                            // Each record overwrites the value, so the last one enumerated wins;
                            // saveLevel keeps just one record.
                            level = Integer.parseInt(dis.readUTF());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        
                    }
                }   

            } catch (RecordStoreException e) {
            }
            // A stored value n lists the first n+1 missions; for example 4 lists five entries
            // ending at base 2 part 2, and 8 or more lists all nine.
            if (level >= 0) append("  1 База. Часть 1", icon);   
            if (level >= 1) append("  1 База. Часть 2", icon);   
            if (level >= 2) append("  1 База. Часть 3", icon);
            if (level >= 3) append("  2 База. Часть 1", icon); 
            if (level >= 4) append("  2 База. Часть 2", icon); 
            if (level >= 5) append("  2 База. Часть 3", icon); 
            if (level >= 6) append("  3 База. Часть 1", icon);
            if (level >= 7) append("  3 База. Часть 2", icon); 
            if (level >= 8) append("  3 База. Часть 3", icon);
            // When the mission list is first built, the splash and intro references are dropped so
            // their images can be reclaimed, with a short sleep after each.
            if(splash != null) {
                splash = null;
                System.gc();  
                try {
                Thread.sleep(100);
                } catch(InterruptedException e) {}     
            }

            if(intro != null) {
                intro = null;  
                try {
                Thread.sleep(100);
                } catch(InterruptedException e) {}  
            }             
        }
 
        public void commandAction(Command c, Displayable s) {
            if(c == List.SELECT_COMMAND) {
                // List position i selects level i+1; for example index 3 is level 4, base 2 part
                // 1.
                switch (gameCommandList.getSelectedIndex()) {
                    case 0: {
	            		level = 1;
                        break;
                    }
                    case 1:{
                    	level = 2;
                        break;
                    } 
                    case 2: {
	            		level = 3;
                        break;
                    }
                    case 3:{
                    	level = 4;
                        break;
                    }
                    case 4: {
	            		level = 5;
                        break;
                    }
                    case 5:{
                    	level = 6;
                        break;
                    }
                    case 6: {
	            		level = 7;
                        break;
                    }
                    case 7:{
                    	level = 8;
                        break;
                    } 
                    case 8: {
	            		level = 9;
                        break;
                    }  
                
                }
                int value = 0;
                RecordEnumeration re;
                try {
                    // The sound flag is reloaded on every mission start; an empty store defaults
                    // to 1, so music plays until the user turns it off.
                    if ((re=soundStore.enumerateRecords(null,null,false)).numRecords() > 0){
                        while(re.hasNextElement()){
                            int recordId= re.nextRecordId();
                            byte[] data = soundStore.getRecord(recordId);
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            DataInputStream dis = new DataInputStream(bais);
                            try {
                                sound = Integer.parseInt(dis.readUTF());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            
                        }
                    }
                    else {
                        sound = 1;
                    }

                } catch (RecordStoreException e) {
                }
          

                if (sound == 1){
              		

               		
                	try {             
                		// The track follows the part within a base: parts 1, 2 and 3 use /1.dat,
                		// /2.dat and /3.dat. For example, level 5 is base 2 part 2, giving /2.dat.
                		// The previous mission's player is closed first, so only one track plays.
                		if (p != null) p.close();
                		if ((level == 1) | (level == 4) | (level == 7)){
                    		p = Manager.createPlayer(getClass()
                    					 .getResourceAsStream("/1.dat"),
                    					 "audio/midi");
                		}

                		if ((level == 2) | (level == 5) | (level == 8)){
                    		p = Manager.createPlayer(getClass()
                    					 .getResourceAsStream("/2.dat"),
                    					 "audio/midi");
                		}
                		if ((level == 3) | (level == 6) | (level == 9)){
                    		p = Manager.createPlayer(getClass()
                    					 .getResourceAsStream("/3.dat"),
                    					 "audio/midi");
                		}
                		// A loop count of -1 repeats the track indefinitely; realize and prefetch
                		// acquire the player's resources before start.
                		p.setLoopCount(-1);
                		p.realize();
                		p.prefetch();
						}
						catch(MediaException e){
                    		System.out.println("ERROR=" + e);
							}
						catch(IOException e){
                    		System.out.println("ERROR=" + e);
							}
                		// Rewinding makes each mission start its track from the beginning; start
                		// failures are ignored so the game screen still opens.
                		try {
                    		p.setMediaTime(0); 
                    		p.start(); 
                		} catch(Exception e) {}
                	} 
            		
                    world = new GameScreen();
                    world.addCommand(exitWorld);
                    // Routes the game screen's commands to this method, which is why exitWorld is
                    // handled below.
                    world.setCommandListener(this);
                    // The chosen level is set on the screen before start2 is called.
                    world.level = level;
                    world.start2();
                    display.setCurrent(world);
                }
            
                if(c == backCommand) {
                    menu = new MainMenu();
                    display.setCurrent(menu);
                }
                
                if(c == exitWorld) {
                    // Music is stopped only when the sound flag is on.
                    if (sound == 1){
		    		    try {
		            p.stop();
		    			} catch(Exception ex) {}
	 		    } 
   
                    // Rereads the stored progress into a local that shadows the outer level field.
                    int level = 0;
                    RecordEnumeration re;
                    try {
                        if ((re=levelStore.enumerateRecords(null,null,false)).numRecords() > 0){
                            while(re.hasNextElement()){
                                int recordId= re.nextRecordId();
                                byte[] data = levelStore.getRecord(recordId);
                                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                                DataInputStream dis = new DataInputStream(bais);
         
                                try {
                                    level = Integer.parseInt(dis.readUTF());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                
                            }
                        }
                                   
                    } catch (RecordStoreException e) {
                    }
                	// Saves only a higher value, so replaying an earlier mission never lowers
                	// progress; for example stored 3 and gameState 5 saves 5, and the rebuilt list
                	// then shows six missions.
                	if (world.gameState > level) saveLevel(world.gameState);
                    // A fresh list is built so newly unlocked missions appear.
                    gameCommandList = new LevelMenu();
                    display.setCurrent(gameCommandList);
                }
                
            }
 		 /**
 		  * Replaces the store's contents with a single record by deleting each existing one and
 		  * then writing the number as a UTF string, the format the readers parse; store errors are
 		  * ignored.
 		  */
 		 public void saveLevel(int number) {
        RecordEnumeration re;
        try {
            if ((re=levelStore.enumerateRecords(null,null,false)).numRecords() > 0){
                while(re.hasNextElement()){
                    int recordId= re.nextRecordId();
                    System.out.println("Record id = "+ recordId);
                    levelStore.deleteRecord(recordId);
                    
                }
            }
        } catch (RecordStoreException e) {
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(Integer.toString(number));
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        int  recordId;
        try {
            recordId = levelStore.addRecord(baos.toByteArray(),0,baos.toByteArray().length);
            System.out.println("Record id = "+ recordId);
        } catch (RecordStoreException e) {
        } 		
        
    }               
    }
		
/**
 * Sound settings form; it shows itself on construction and, on Ok, applies, saves and returns to a
 * new main menu.
 */
public class SoundOptions implements CommandListener {
	public ChoiceGroup soundChoice;
	private String[] options; 
	private Command okCommand;
	public SoundOptions(){
		options = new String[] { "Sound ON", "Sound OFF"};
		soundChoice = new ChoiceGroup ( "Properties", Choice.EXCLUSIVE, options, null);
		Form form = new Form ( "Properties");
		form.append(soundChoice);
		okCommand = new Command ( "Ok", Command.SCREEN, 1);
		form.addCommand ( okCommand);
		form.setCommandListener (this);
		display.setCurrent (form);
	}
	public void commandAction(Command command, Displayable displayable){
		if ( command == okCommand ){
		// The text of the selected option decides the flag, so index 0 of options is the "on"
		// choice.
		String optionSelected = options[soundChoice.getSelectedIndex()];
            if (optionSelected.equals("Sound ON")) sound = 1;
            else sound = 0;
            // Any exception from stopping or restarting the shared player is ignored, so the
            // setting is still saved and the menu shown.
            if (sound == 0){
		    		    try {
		            p.stop();
		    			} catch(Exception ex) {}
	 		    } 
            if (sound == 1){

                	try {


                		p.setMediaTime(0); 

                		p.start();
                        
                		} catch(Exception ex) {}}
            saveSound(sound);
			menu = new MainMenu();
            display.setCurrent(menu);
    }
}
/**
 * Same replace-all pattern as saveLevel, applied to the sound store.
 */
public void saveSound(int s) {
        RecordEnumeration re;
        try {
            if ((re=soundStore.enumerateRecords(null,null,false)).numRecords() > 0){
                while(re.hasNextElement()){
                    int recordId= re.nextRecordId();
                    System.out.println("Record id = "+ recordId);
                    soundStore.deleteRecord(recordId);
                    
                }
            }
        } catch (RecordStoreException e) {
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(Integer.toString(s));
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        int  recordId;
        try {
            recordId = soundStore.addRecord(baos.toByteArray(),0,baos.toByteArray().length);
            System.out.println("Record id = "+ recordId);
        } catch (RecordStoreException e) {
        } 		
        
    }       
}

/**
 * Splash screen
 */
 
final class SplashScreen extends Canvas {
    private Image splashImage;
    private int width;
    private int height;
    /**
     * Width and height are captured after switching to full-screen mode.
     */
    public SplashScreen() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        try {
            splashImage = Image.createImage("/zast.png");
        } catch(java.io.IOException e) {
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * Releasing any key moves on to the title screen.
     */
    public void keyReleased(int keyCode) { 
        intro = new IntroScreen();
        display.setCurrent(intro);
    }
    
    public void paint(Graphics g) {
        // Height can grow after full-screen mode takes effect, so it is rechecked on each paint;
        // width keeps its constructor value.
        if (height < getHeight()) {
            height = getHeight();
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.drawImage(splashImage, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
    }
}

/**
 * Title screen shown before the main menu
 */ 
public final class IntroScreen extends Canvas {
    private Image logo;
    private Image nameImage;
    private Image poleImage;
    private int width;
    private int height;
    /**
     * Loads the title images once; a load failure is only printed.
     */
    public IntroScreen() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        try {
            logo = Image.createImage("/logo.png");
            nameImage = Image.createImage("/name.png");
            poleImage = Image.createImage("/pole1.png");
        } catch(java.io.IOException e) {
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * Releasing any key opens the main menu.
     */
    public void keyReleased(int keyCode) { 
        menu = new MainMenu();
        display.setCurrent(menu);
    }
    
    public void paint(Graphics g) {
        if (height < getHeight()) {
            height = getHeight();
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        // The logo's bottom-right corner sits at the screen corner, or at the corner of a centred
        // 176 by 208 area on larger screens; for example a 240 by 320 screen gives 208, 264.
        int logoX = width;
        int logoY = height;
        if (width > 176) logoX = width/2 +88;
        if (height > 208) logoY = height/2 + 104;
        // Copied before the small-screen shift, so the name stays on screen.
        int nameY = logoY;
        // Below 135 pixels tall this puts the logo 35 pixels past the bottom edge, leaving it off
        // screen.
        if (height < 135) logoY = logoY + 35;
        // The centred background goes first so the logo and name are drawn over it.
        g.drawImage(poleImage, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(logo, logoX, logoY, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(nameImage, width/2, nameY - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }
}

}
