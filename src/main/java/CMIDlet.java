/*
 * Ties the MIDlet lifecycle to the Game canvas. Start runs and shows the game, pause hides and
 * stops it, and destroy stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// this class manages application's life cycle...
public final class CMIDlet extends MIDlet
{
   private Game game;
   public CMIDlet()
   {
	  game=new Game(this);
   }
   public void startApp()
   {
      game.start();      
      Display.getDisplay(this).setCurrent(game);
   }
   
   public void pauseApp()
   {
      game.hideNotify();
      game.stop(); 
   }
   
   public void destroyApp(boolean unconditional)
   {
      game.stop();
   }

   /**
    * destroyApp runs before notifyDestroyed so the game stops first.
    */
   void exitRequested()
   {
      destroyApp(false);
      notifyDestroyed();
   }
}
