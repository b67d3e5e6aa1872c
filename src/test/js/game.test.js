'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');
const services = require('../../../stubs/ea-services.js');
const code = fs.readFileSync(`${__dirname}/../../main/assets/native/game.js`, 'utf8');

// Installs game.js in a page with the stand-in's services, as Session does.
function page() {
  const window = { services: services() };
  window.window = window;
  return vm.runInNewContext(code, window);
}

// Starts a command and reads it until done, as Session's polling does (results cross as JSON).
let next = 0;
async function run(game, name, arg = {}) {
  const id = `j${++next}`;
  game.go(id, name, [arg]);
  let out = '';
  const events = [];
  for (;;) {
    await new Promise((resolve) => setImmediate(resolve));
    const reply = JSON.parse(JSON.stringify(game.read(id)));
    events.push(...reply.events);
    if (reply.error) return { error: reply.error, events };
    out += reply.part ?? '';
    if (reply.done) return { value: JSON.parse(out), events };
  }
}

test('each command reaches done with a result from the page state', async () => {
  const game = page();
  const steps = [
    ['readPersona', {}, (v) => assert.deepStrictEqual(v, { id: 7, name: 'Oyuncu', coins: 5000 })],
    ['syncExtras', {}, (v) => assert.deepStrictEqual(v, { coins: 5000, club: 3, transfer: 0, unassigned: 0, objectives: 1 })],
    ['listTeamsInPage', {}, (v) => assert.deepStrictEqual(v.teams, { Galatasaray: 2, Inter: 1 })],
    ['readConceptPageInPage', { page: 0 }, (v) => assert.deepStrictEqual(v.items.map((i) => i.resourceId), [104, 105, 106])],
    ['fillSearchInPage', { resourceId: 104, maxBuy: 800 }, (v) => assert.deepStrictEqual(v.filled, { resourceId: 104, maxBuy: 800 })],
    ['marketLowInPage', { resourceId: 104 }, (v) => assert.deepStrictEqual(v, { resourceId: 104, price: 700, count: 2 })],
    ['buyMissingInPage', { items: [{ resourceId: 104, maxBuy: 800 }], destination: 'club' }, (v, e) => {
      assert.deepStrictEqual([v.spent, v.uncertain, e[0].type], [700, false, 'buy']);
    }],
    ['readPileInPage', { source: 'club' }, (v) => assert.deepStrictEqual(v.items.map((i) => i.resourceId), [101, 102, 103, 104])],
    ['transferActInPage', { action: 'list', itemId: 2, price: 1000 }, (v, e) => assert.strictEqual(e[0].type, 'list')],
    ['readPileInPage', { source: 'transfer' }, (v) => assert.deepStrictEqual(v.items.map((i) => [i.id, i.status]), [[2, 'listed']])],
    ['transferMetaInPage', {}, (v) => assert.deepStrictEqual(v, { total: 1, listed: 1, available: 0, capacity: 100 })],
    ['readSbcInPage', {}, (v) => assert.strictEqual(v.sets[0].challenges[0].id, 11)],
    ['openSbcInPage', { challengeId: 11, selectIds: [1, 2, 3] }, (v) => assert.strictEqual(v.selected, 2)],
    ['cacheMissingInPage', { challengeId: 11 }, (v) => assert.deepStrictEqual([v.missing, v.candidates], [2, [1, 3]])],
    ['placeSquadInPage', { challengeId: 11, itemIds: [1, 3] }, (v) => assert.strictEqual(v.placed, 2)],
    ['submitSbcInPage', { challengeId: 11 }, (v) => assert.strictEqual(v.reward, 500)],
    ['readPersona', {}, (v) => assert.strictEqual(v.coins, 5000 - 700 + 500)],
    ['openSbcInPage', { challengeId: 11, collect: true }, (v) => assert.deepStrictEqual(v, { opened: 11, done: true })],
    ['objectivesInPage', {}, (v) => assert.strictEqual(v.objectives[0].progress, 1)],
    ['clubSquadsInPage', { kind: 'write', squadId: 1, itemIds: [5], dryRun: true }, (v) => assert.strictEqual(v.saved, false)],
    ['squadMapInPage', { squadId: 1 }, (v) => assert.deepStrictEqual(v.slots.map((s) => s.player?.id ?? null), [null, null])],
    ['clubSquadsInPage', { kind: 'write', squadId: 1, itemIds: [5] }, (v) => assert.strictEqual(v.saved, true)],
    ['clubSquadsInPage', {}, (v) => assert.deepStrictEqual(v.squads[0].itemIds, [5])],
  ];
  for (const [name, arg, check] of steps) {
    const { value, error, events } = await run(game, name, arg);
    assert.strictEqual(error, undefined, name);
    check(value, events);
  }
});

test('bad arguments end in an error, a missing challenge in its message', async () => {
  const game = page();
  assert.match((await run(game, 'marketLowInPage', { resourceId: 'x' })).error, /geçersiz/);
  assert.match((await run(game, 'nothing')).error, /Bilinmeyen/);
  assert.match((await run(game, 'placeSquadInPage', { challengeId: 11, itemIds: [9] })).error, /kulüpte değil/);
  assert.match((await run(game, 'submitSbcInPage', { challengeId: 11 })).error, /şartları/);
  assert.deepStrictEqual((await run(game, 'openSbcInPage', { challengeId: 99 })).value, { error: 'Görev bulunamadı.' });
});

test('a purchase keeps to maxBuy and the budget, lists at profit, and stops with its tour', async () => {
  const game = page();
  const buy = (item, more) => run(game, 'buyMissingInPage', { items: [item], ...more });
  assert.deepStrictEqual((await buy({ resourceId: 104, maxBuy: 600 })).value.bought, []);
  assert.deepStrictEqual((await buy({ resourceId: 104, maxBuy: 800 }, { budget: 500 })).value.bought, []);
  const listed = await buy({ resourceId: 106, maxBuy: 400 }, { destination: 'transfer', listNow: true, profit: 10 });
  assert.deepStrictEqual(listed.events.map((e) => [e.type, e.price]), [['buy', 400], ['list', 440]]);
  assert.strictEqual((await run(game, 'readPersona')).value.coins, 4600);
  game.stop('run-1');
  const stopped = await buy({ resourceId: 104, maxBuy: 800 }, { runId: 'run-1' });
  assert.deepStrictEqual([stopped.value.bought, stopped.value.stopped], [[], true]);
});
