public final class MapMenuAction extends ItemList {
	public MapMenuAction(MapScreen owner) {
		this.owner = owner;
		items[0] = LocalizedText.setPositionText;
		items[1] = LocalizedText.snapText;
		items[2] = LocalizedText.routeText;
		items[3] = LocalizedText.placeText;
		items[4] = LocalizedText.shareText;
		items[5] = LocalizedText.menuText;
		items[6] = LocalizedText.addFriendText;
		items[7] = LocalizedText.selectListText;
		itemCount = 8;
		GameScreen.smallFont.stringWidth(items[5]);
		// Each row is the font height plus 4 px.
		itemHeight = GameScreen.smallFont.getHeight() + 4;
		layout();
	}


	/**
	 * Runs the action picked by selectedIndex, then resets the list to its first item and top
	 * position and marks the toolbar for repaint.
	 */
	public final void onHide() {
		switch (selectedIndex) {
		case 0: // set position
			// The cursor's screen position plus the map offset gives the map pixel. It is unscaled
			// to map coordinates and then converted to longitude and latitude.
			owner.canvas.panel.state.selectedIndex=MapScreen.unscaleX(owner.canvas.cursor.cursorX+owner.offsetX);
			owner.canvas.panel.state.hoverIndex=MapScreen.unscaleY(owner.canvas.cursor.cursorY+owner.offsetY);			
			float x = owner.pointLon(MapScreen.unscaleX(owner.canvas.cursor.cursorX+owner.offsetX));
			float y = owner.pointLat(MapScreen.unscaleY(owner.canvas.cursor.cursorY+owner.offsetY));
			owner.canvas.panel.requestSendPosition(x, y);
			System.out.println(" set position : x = " + String.valueOf(MapScreen.unscaleX((owner.canvas.cursor.cursorX+owner.offsetX))) + " y : " + String.valueOf(MapScreen.unscaleY((owner.canvas.cursor.cursorY+owner.offsetY))));
			break;
		case 1:
			owner.snapToSelection();
			break;
		case 2: // Route
			// Routing, sharing, the menu and adding friends need an online session. Without one,
			// the notice form is shown instead.
			if(!owner.canvas.panel.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showRouteForm();
			break;
		case 3:
			owner.canvas.navigator.showPlaceForm();
			break;
		case 4:
			if(!owner.canvas.panel.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showShareForm();
			break;
		case 5:
			if(!owner.canvas.panel.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showMenuForm();
			break;
		case 6:// add friend
			if(!owner.canvas.panel.isOnline()){
				owner.canvas.navigator.showNoticeForm();
				break;
			}
			owner.canvas.navigator.showAddFriendForm();
			break;
		case 7:// select list
			owner.canvas.navigator.showSelectList();
			break;
		}
		selectedIndex = 0;
		firstVisible = 0;
		owner.canvas.menu.dirty = true;
	}
}
