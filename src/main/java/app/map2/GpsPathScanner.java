package app.map2;

import app.GameEngine;
import app.files.NameRegistry;
import app.util.ConfigStore;

import java.util.Enumeration;

public class GpsPathScanner {
	public boolean mapFound = false;
	public void scanForGpsMaps()
	{ 
		
		try{
			String cachePath = GameEngine.getImageCacheDir();
			// The search runs only when no usable cache folder is set. The first registered root
			// holding a usable seltevan/ folder is saved and announced.
			if(cachePath == null || cachePath.equals("") || !TileCache.checkStorage(cachePath)){
				//search from the book mark path to find out seltevan folder.
				Enumeration enu = NameRegistry.elements();
				while(enu.hasMoreElements()){
					String path = enu.nextElement().toString();
					if(path.equals("/")){
						continue;
					}
					if(!path.endsWith("/")){
						path += '/';
					}
					path = path + "seltevan/";
									
					if(TileCache.checkStorage(path)){
						TileCache.setStorageDir(path);
						ConfigStore.save();
						
						GameEngine.showMessage(GameEngine.getLocalizedString(1483) + 
								"：" + path);
						break;
					}
				}				
			}
			mapFound = true;
		}catch(SecurityException ex){
			GameEngine.setFocused(false);
		}catch(java.lang.Exception ex){
			GameEngine.showMessage(ex.getMessage());
		}catch(java.lang.NoClassDefFoundError ex){
			GameEngine.showMessage(GameEngine.getLocalizedString(1484));
		}catch(java.lang.Error ex){
			
			GameEngine.showMessage(ex.getMessage());
		}
	}	
}
