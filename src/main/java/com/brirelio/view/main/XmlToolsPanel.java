package com.brirelio.view.main;

import com.brirelio.pro.ui.AddressReadinessAction;
import com.brirelio.pro.ui.ExternalXmlValidatorAction;
import com.brirelio.pro.ui.MigrateSepaXmlAction;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Launchpad tab holding the tools that work on an existing external SEPA XML file: structural
 * validation, SEPA 2026 address-readiness analysis, and pain.001/pain.008 version migration.
 *
 * <p>The actions are Pro bundles created from the owning {@link MainFrame} and bound through
 * <strong>method references</strong>; the accessors expose the buttons to the owner.
 */
final class XmlToolsPanel extends JPanel {

  /**
   * These labels are also the button texts passed to equalWidthButtons, so changing one changes
   * the width all three buttons share.
   */
  static final String VALIDATE = "Validate file\u2026";
  static final String ADDRESS_READINESS = "Analyze file\u2026";
  static final String MIGRATE = "Migrate file\u2026";

  /** Equal width so the cards line up. */
  private final JButton[] actions = LaunchCards.equalWidthButtons(
      VALIDATE, ADDRESS_READINESS, MIGRATE);
  /**
   * Field initializers run in declaration order, so the array is built before these reads; indices
   * follow the argument order of equalWidthButtons.
   */
  private final JButton validate = actions[0];
  private final JButton addressReadiness = actions[1];
  private final JButton migrate = actions[2];

  XmlToolsPanel(final MainFrame owner) {
    // Each action is created once here and only its trigger method is kept, so every click reuses
    // the same action instance.
    this(new ExternalXmlValidatorAction(owner)::trigger,
        new AddressReadinessAction(owner)::trigger,
        new MigrateSepaXmlAction(owner)::trigger);
  }

  /**
   * Taking plain Runnables lets the panel be built without a MainFrame or the actions, for example
   * in tests.
   */
  XmlToolsPanel(final Runnable validateXml, final Runnable analyzeAddresses,
      final Runnable migrateXml) {
    super(new BorderLayout());
    setOpaque(false);

    // Every card is added to this page, which sits at the north edge so it keeps its preferred
    // height instead of stretching.
    final var page = LaunchCards.page(
        "XML Tools",
        "Work with existing SEPA XML files, for example from your ERP or another application.");

    validate.setToolTipText("Validate external SEPA XML file");
    LaunchCards.addCard(page, LaunchCards.card("file-check.svg",
        "Validate external SEPA XML",
        "Check a pain.001 or pain.008 file against the matching bundled ISO 20022 schema.",
        validate, e -> validateXml.run()));

    addressReadiness.setToolTipText("Analyze SEPA 2026 postal-address readiness");
    LaunchCards.addCard(page, LaunchCards.card("file-code.svg",
        "SEPA 2026 address readiness",
        "Classify the postal addresses of the parties in a SEPA XML file, with an HTML report.",
        addressReadiness, e -> analyzeAddresses.run()));

    migrate.setToolTipText("Migrate an existing SEPA XML file to a current version");
    LaunchCards.addCard(page, LaunchCards.card("arrow-right-left.svg",
        "Migrate SEPA XML",
        "Convert pain.001.001.02/03 to pain.001.001.09, or pain.008.001.02 to pain.008.001.08.",
        migrate, e -> migrateXml.run()));

    add(page, BorderLayout.NORTH);
  }

  JButton validateButton() {
    return validate;
  }

  JButton addressReadinessButton() {
    return addressReadiness;
  }

  JButton migrateButton() {
    return migrate;
  }
}
