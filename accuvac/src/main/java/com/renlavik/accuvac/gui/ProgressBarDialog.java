/*
 * Builds a 250 by 100 window owned by the given stage that shows a progress bar above a label,
 * both in a single-column padded grid.
 */
package com.renlavik.accuvac.gui;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class ProgressBarDialog extends Stage {
    /**
     * Package-visible, so code in this package can reach the bar; it is created without a progress
     * value, so it starts indeterminate.
     */
    ProgressBar pb;
    public ProgressBarDialog(Stage owner) {
  
      super();
      initOwner(owner);
      setTitle("Firmware update in process");
      Group root = new Group();
      Scene scene = new Scene(root, 250, 100, Color.WHITE);
      setScene(scene);
      GridPane gridpane = new GridPane();
      gridpane.setPadding(new Insets(5));
      gridpane.setHgap(5);
      gridpane.setVgap(5);
      
      pb = new ProgressBar();
      gridpane.add(pb, 0, 0);
      
      Label progress = new Label("Firmware update in process");
      gridpane.add(progress, 0, 1);
    
      root.getChildren().add(gridpane);
      
    }
}
