/*
 * Hosts the comic player view, with an information overlay above it, and a page-thumbnail viewer,
 * and swaps between the player and the thumbnail viewer so that only one of them is attached at a
 * time. startComic or resumeComic must hand both views the comic before they show anything, and
 * resumeComic also restores the saved screen mode. Picking a page in the thumbnail viewer moves
 * the player to that page and scene and swaps back to it, while the player's page callback swaps
 * the other way. The _isViewPageActivated flag records which child is attached and guards both
 * swap methods, so a repeated call does nothing.
 */
package com.ralvavan.playerscreen;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.playerscreen.pagesview.AFViewerPages;
import com.ralvavan.playerscreen.screenview.AFPlayerView;
import com.ralvavan.playerscreen.screenview.information.AFPlayerInformation;
import com.ralvavan.utils.players.PlayerSettings;
import com.ralvavan.xml.screen.AveComic;

public class AFPlayerMainFrame extends FrameLayout implements AFViewerPages.OnPageSelectionListener, View.OnClickListener, AFPlayerView.OnViewerPageListener, PlayerSettings.OnPlayerSettingsListener {
   private AFPlayerView _playerView;
   private AFPlayerInformation _playerViewInformation;
   private AFViewerPages _playerViewPages;

   /**
    * True while the thumbnail viewer is attached in place of the player; only showViewerPages and
    * showViewerPlayer change it.
    */
   private boolean _isViewPageActivated;

   //AveComic
   private AveComic _comic;
   private String _dirPathComic;

   private Context _context;

   public AFPlayerMainFrame(Context context){
      super(context);
      _context = context;
      _isViewPageActivated = false;

      buildUI();
   }

   /**
    * The thumbnail viewer is created and wired here but not attached. The overlay is added after
    * the player, so a FrameLayout draws it on top.
    */
   private void buildUI(){
      _playerView = new AFPlayerView(_context);
      _playerView.setOnViewerPageListener(this);
      _playerViewPages = new AFViewerPages(_context);
      _playerViewPages.setOnPageSelectionListener(AFPlayerMainFrame.this);

      _playerViewInformation = new AFPlayerInformation(_context);
      _playerViewInformation.setOnClickListener(this);

      addView(_playerView);

      addView(_playerViewInformation);
   }



   public boolean IsFreeNavigationActivated(){
      return _playerView.isModeFreeNavigation();
   }

   public boolean IsViewPagesActivated(){
      return _isViewPageActivated;
   }

   /**
    * The scene ID is not used; only the page ID positions the thumbnail viewer.
    */
   @Override
   public void OnViewerPageActived(String pageID, String sceneID){

      showViewerPages(pageID);
      
   }

   /**
    * The heap is logged before and after, so the two log lines show how much releasing both views
    * and requesting a GC freed.
    */
   public void freeMemory(){
      AFPlayerUtils.logHeap(getClass());
      _playerView.releaseMemory();
      _playerViewPages.releaseMemory();
      System.gc();
      AFPlayerUtils.logHeap(getClass());
   }

   public String getCurrentComicTitle(){

      if(_comic != null){
         return _comic.getComicTitle();
      }

      return null;
   }

   public String getCurrentPageID(){
      return _playerView.getCurrentPageID();
   }

   public String getCurrentSceneID(){
      return _playerView.getCurrentSceneID();
   }

   /**
    * Get Player State
    */
   public AFPlayerState.PlayerScreenMode getPlayerState(){
      // Free navigation is checked last, so it wins over Pages. For example, with thumbnails shown
      // and the player still in free navigation, the result is FreeNavigation; with neither, it is
      // GuidedNavigation.
      AFPlayerState.PlayerScreenMode playerState = AFPlayerState.PlayerScreenMode.GuidedNavigation;
      if(IsViewPagesActivated()){
         playerState = AFPlayerState.PlayerScreenMode.Pages;
      }
      if(_playerView.isModeFreeNavigation()){
         playerState = AFPlayerState.PlayerScreenMode.FreeNavigation;
      }

      return playerState;
   }

   public float getXInFreeNavigation(){
      return _playerView.getXInFreeNavigation();
   }

   public float getYInFreeNavigation(){
      return _playerView.getYInFreeNavigation();
   }

   public float getZoomInFreeNavigation(){
      return _playerView.getZoomInFreeNavigation();
   }

   public boolean isPlayerReady(){
      return _playerView.isPlayerReady();
   }

   public void loadPageIfFreeMemory(){
      _playerView.loadPageIfReleased();
   }

   public void loadThumbPagesIfFreeMemory(){
      // Thumbnails are rebuilt only after their memory was released, which avoids reloading
      // thumbnails that are still in memory.
      if(_playerViewPages.isReleasedMemory()){
         _playerViewPages.refreshUI();
      }
   }

   @Override
   public void onClick(View view){
      // A click on the information overlay dismisses it
      if(view == _playerViewInformation){
         _playerViewInformation.bringToFront();
         _playerViewInformation.removeFromParent();
      }
   }

   @Override
   public void onPageSelectionChanged(String pageID, String sceneID){
      // The position is set before swapping back, so the player reappears on the chosen page and
      // scene.
      _playerView.setPositionInComic(pageID, sceneID);
      showViewerPlayer();
   }

   @Override
   public void onPlayerSettingsChanged(PlayerSettings playerSettings){
      // Settings only affect the player view, and invalidate makes it redraw with the new mask.
      _playerView.setDisplayMask(playerSettings.isDisplayMask());
      _playerView.setTrackballActivate(playerSettings.isKeypadActivated());

      _playerView.invalidate();
   }

   @Override
   public void onRestoreInstanceState(Parcelable state){
      // The cast expects the Bundle built by onSaveInstanceState; any other Parcelable here throws
      // ClassCastException.
      Bundle bundle = (Bundle) state;
      String currentPageId = bundle.getString("pageID");
      String currentSceneId = bundle.getString("sceneID");

      _playerView.setPositionInComic(currentPageId, currentSceneId);

      // The superclass gets back the view state it produced itself, nested under "viewState", not
      // the wrapping Bundle.
      super.onRestoreInstanceState(bundle.getParcelable("viewState"));
   }

   @Override
   public Parcelable onSaveInstanceState(){
      Parcelable superState = super.onSaveInstanceState();

      // The keys "pageID", "sceneID" and "viewState" must match those read in
      // onRestoreInstanceState.
      Bundle bundle = new Bundle();
      bundle.putString("pageID", _playerView.getCurrentPageID());
      bundle.putString("sceneID", _playerView.getCurrentSceneID());
      bundle.putParcelable("viewState", superState);

      return bundle;
   }

   /**
    * Both views get the comic first, then the saved mode decides the screen. In Pages mode the
    * player is not started and the thumbnails open at the saved page. Otherwise the player starts
    * in free navigation at the saved x, y and zoom, or in guided navigation, and showViewerPlayer
    * has no effect unless thumbnails were shown.
    */
   public void resumeComic(AveComic aveComic, String comicPath, String pageID, String sceneID, AFPlayerState playerState){
      _comic = aveComic;
      _dirPathComic = comicPath;

      _playerViewPages.setComic(_comic, _dirPathComic);
      _playerView.setComic(_comic, _dirPathComic, pageID, sceneID);
      Log.e("PlayerScree", "setPlayerState");

      if(playerState.getPlayerMode().equals(AFPlayerState.PlayerScreenMode.Pages)){
         showViewerPages(playerState.getPageIDForPagesMode());
      }else{

         if(playerState.getPlayerMode().equals(AFPlayerState.PlayerScreenMode.FreeNavigation)){
            _playerView.startFreeNavigation(playerState.getXForFreeNavigation(), playerState.getYForFreeNavigation(), playerState.getZoomForFreeNavigation());
         }else{
            _playerView.startGuidedNavigation();
         }
         showViewerPlayer();
      }
   }

   /**
    * Affiche le viewerPages
    * @param pageID
    */
   public void showViewerPages(String pageID){

      // This guard makes a second call while thumbnails are shown a no-op, so the views are never
      // added twice.
      if(!IsViewPagesActivated()){

         // The player's page memory is freed before the thumbnails load, so both are not held at
         // once.
         _playerView.releaseMemoryPage();
         System.gc();

         loadThumbPagesIfFreeMemory();

         _playerViewPages.setPosition(pageID);

         // The overlay is removed here, and showViewerPlayer does not add it back.
         removeView(_playerViewInformation);
         removeView(_playerView);
         addView(_playerViewPages);

         _isViewPageActivated = true;
      }
   }

   public void showViewerPlayer(){
      // This guard makes the call a no-op while the player is already shown.
      if(IsViewPagesActivated()){
         System.gc();
         removeView(_playerViewInformation);
         addView(_playerView);

         _playerViewPages.bringToFront();
         _playerViewPages.removeFromParent();

         _isViewPageActivated = false;
      }
   }

   /**
    * Always starts in guided navigation at the given initial page and scene, and leaves whichever
    * child is attached unchanged.
    */
   public void startComic(AveComic aveComic, String comicPath, String pageIDInit, String sceneIDInit){

      _comic = aveComic;
      _dirPathComic = comicPath;

      _playerViewPages.setComic(_comic, _dirPathComic);
      _playerView.setComic(_comic, _dirPathComic, pageIDInit, sceneIDInit);

      _playerView.startGuidedNavigation();
   }

}
