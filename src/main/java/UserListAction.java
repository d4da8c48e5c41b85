public final class UserListAction extends ItemList {
	public UserListAction(MapScreen owner) {
		this.owner = owner;
		items[0] = Texts.friendMenu0;
		items[1] = Texts.addFriend;
		items[2] = Texts.blockUser;
		itemCount = 3;
		layout();
	}

	/**
	 * Runs the action picked by selectedIndex, then resets the list to its first item and top
	 * scroll position and marks the toolbar for repaint.
	 */
	public final void onHide() {
		System.out.println("run here ");
		switch (selectedIndex) {
		case 0:
			System.out.println("Add user " + owner.canvas.panel.getSelectedName());
			if (owner.canvas.panel.getSelectedName() != null)
				owner.keyHandler.addEntry(owner.canvas.panel.getSelectedName());

			break;
		case 1:
			// Adding a friend needs a snapped online user and no snapped friend.
			if (owner.canvas.panel.snappedFriend <= -1) {
				if (owner.canvas.panel.snappedUser > -1) {
					System.out.println(" snapping user : " + owner.canvas.panel.snappedUser);
					System.out.println("user name : " + owner.canvas.panel.onlineNames[owner.canvas.panel.snappedUser]);
					owner.canvas.navigator.showAddFriend(owner.canvas.panel.onlineNames[owner.canvas.panel.snappedUser]);
				}
			}
			break;
		case 2:
			// A snapped friend takes priority over a snapped online user.
			if (owner.canvas.panel.snappedFriend > -1) {
				owner.canvas.panel.requestBlockFriend(owner.canvas.panel.friendNames[owner.canvas.panel.snappedFriend]);
			} else if (owner.canvas.panel.snappedUser > -1) {
				owner.canvas.panel.requestBlockFriend(owner.canvas.panel.onlineNames[owner.canvas.panel.snappedUser]);
			}
			break;
		}
		selectedIndex = 0;
		firstVisible = 0;
		owner.canvas.painter.dirty = true;
	}
}
