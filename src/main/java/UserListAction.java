/**
 * Three-entry menu for a selected user: chat, add friend and block. onHide acts on selectedIndex
 * using the client's snapped indexes, where -1 or less means none.
 */
public final class UserListAction extends ItemList {
	public UserListAction(MapScreen owner) {
		this.owner = owner;
		items[0] = Texts.chat;
		items[1] = Texts.addFriend;
		items[2] = Texts.blockUser;
		itemCount = 3;
		layout();
	}

	public final void onHide() {
		System.out.println("run here ");
		switch (selectedIndex) {
		case 0:
			System.out.println("Add user " + owner.canvas.client.getSelectedName());
			if (owner.canvas.client.getSelectedName() != null)
				owner.messagePanel.addEntry(owner.canvas.client.getSelectedName());

			break;
		case 1:
			// Add friend applies only to a snapped online user who is not a snapped friend.
			if (owner.canvas.client.snappedFriend <= -1) {
				if (owner.canvas.client.snappedUser > -1) {
					System.out.println(" snapping user : " + owner.canvas.client.snappedUser);
					System.out.println("user name : " + owner.canvas.client.onlineNames[owner.canvas.client.snappedUser]);
					owner.canvas.navigator.showAddFriend(owner.canvas.client.onlineNames[owner.canvas.client.snappedUser]);
				}
			}
			break;
		case 2:
			// Block prefers the snapped friend's name, falls back to the snapped online user, and
			// sends nothing with neither.
			if (owner.canvas.client.snappedFriend > -1) {
				owner.canvas.client.requestBlockFriend(owner.canvas.client.friendNames[owner.canvas.client.snappedFriend]);
			} else if (owner.canvas.client.snappedUser > -1) {
				owner.canvas.client.requestBlockFriend(owner.canvas.client.onlineNames[owner.canvas.client.snappedUser]);
			}
			break;
		}
		selectedIndex = 0;
		firstVisible = 0;
		owner.canvas.toolbar.dirty = true;
	}
}
