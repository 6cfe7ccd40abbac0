Patience with seven columns, a stock and four foundations. Build each foundation up by suit from the ace to the king. The game is won when all 52 cards stand on the foundations. 
 
 Game types: draw one turns one card from the stock at a time and keeps no score. Draw three turns three cards at a time and is scored. One pass turns one card at a time, goes through the stock only once and is scored. 
 
 Columns are built down in alternating colours. A card, or a face-up card with the cards on it, moves onto a column whose top card is one rank higher and of the other colour. Only a king goes to an empty column. When a column has no face-up card left, select it to turn its top hidden card. 
 
 Keys: 4 and 6 or left and right move between the columns and along the top row. 2 and 8 or up and down move along the cards of a column and up to the stock, the waste and the foundations. 5 or fire picks up a card and puts it down where the cursor stands; a card that does not fit goes back. Select the stock to turn cards; an empty stock turns over, but not in one pass. Select a card twice quickly to send it to its foundation. 0 undoes the last move. 1, 3, 7 and 9 move on the diagonals. 
 
 Score in draw three: 10 for each card on a foundation, 5 for each hidden card turned up, minus 2 every ten seconds and minus 10 for a card taken back from a foundation. In one pass: 10 for each card on a foundation, minus 10 for a card taken back. A win adds a time bonus for each second under 3000: one point in draw three and two in one pass. 
 
 The soft keys open the game menu during play, where the game can be resumed, restarted or saved to continue later. In the settings, left and right change a value, the right soft key saves and the left soft key goes back without saving. Five best scores stand in the high score table.
