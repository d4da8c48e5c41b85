/**
 * Builds an eight-entry map menu from Texts, sizes its rows by the small font and lays it out.
 * onHide acts on selectedIndex: the share, shared places, status and add-friend entries show the
 * notice form while the client is offline, and the others act at once.
 */
public final class MapMenuAction extends ItemList {
	public MapMenuAction(MapScreen owner) {
		this.owner = owner;
		items[0] = Texts.setMyPosition;
		items[1] = Texts.routeFromMyPosition;
		items[2] = Texts.sharePlace;
		items[3] = Texts.newPlace;
		items[4] = Texts.sharedPlaces;
		items[5] = Texts.statusMessage;
		items[6] = Texts.addFriendById;
		items[7] = Texts.chooseCategory;
		itemCount = 8;
		GameScreen.smallFont.stringWidth(items[5]);
		itemHeight = GameScreen.smallFont.getHeight() + 4;
		layout();
	}


	public final void onHide() {
		switch (selectedIndex) {
		case 0: // set position
			// Cursor plus map offset gives the map point in scaled units; unscaleX and unscaleY
			// convert it, and the result is stored in the profile's two index fields.
			owner.canvas.client.profile.selectedIndex=MapScreen.unscaleX(owner.canvas.cursor.x+owner.offsetX);
			owner.canvas.client.profile.hoverIndex=MapScreen.unscaleY(owner.canvas.cursor.y+owner.offsetY);			
			// The same point becomes longitude and latitude for the position request.
			float lon = owner.pointLon(MapScreen.unscaleX(owner.canvas.cursor.x+owner.offsetX));
			float lat = owner.pointLat(MapScreen.unscaleY(owner.canvas.cursor.y+owner.offsetY));
			owner.canvas.client.requestSendPosition(lon, lat);
			System.out.println(" set position : x = " + String.valueOf(MapScreen.unscaleX((owner.canvas.cursor.x+owner.offsetX))) + " y : " + String.valueOf(MapScreen.unscaleY((owner.canvas.cursor.y+owner.offsetY))));
			break;
		case 1:
			owner.snapToSelection();
			break;
		case 2: // share place
			if(!owner.canvas.client.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showSharePlace();
			break;
		case 3:
			owner.canvas.navigator.showAddPlace();
			break;
		case 4:
			if(!owner.canvas.client.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showSendToFriends();
			break;
		case 5:
			if(!owner.canvas.client.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showStatusMessage();
			break;
		case 6:// add friend
			if(!owner.canvas.client.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showAddFriendById();
			break;
		case 7:// nearby places
			owner.canvas.navigator.showCategoryPicker();
			break;
		}
		// After any choice the selection returns to the first item and the list to the top, and
		// the toolbar is marked dirty.
		selectedIndex = 0;
		firstVisible = 0;
		owner.canvas.toolbar.dirty = true;
	}
}
