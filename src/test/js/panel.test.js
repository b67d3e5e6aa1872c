'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');
const code = fs.readFileSync(`${__dirname}/../../main/assets/app/panel.js`, 'utf8');

// Runs panel.js over plain elements, with a bridge whose answers come from respond(request):
// a list of chunks, or {error}. Session's replies arrive later, as from the app.
function load(values, respond) {
  const elements = {};
  const element = (id) => (elements[id] ??= {
    value: values[id] ?? '', checked: false, textContent: '', items: [], handlers: {},
    append(child) { this.items.push(child); },
    addEventListener(type, handler) { this.handlers[type] = handler; },
  });
  const sent = [];
  const window = {
    document: { getElementById: element, createElement: () => ({}) },
    crypto: { randomUUID: () => 'run-1' },
    FutBridge: {
      send(text) {
        const request = JSON.parse(text);
        sent.push(request);
        const answer = respond(request);
        setImmediate(() => {
          for (const chunk of answer.error ? [] : answer) window.FutReply(request.id, chunk, false);
          window.FutReply(request.id, null, true, answer.error ?? '');
        });
      },
    },
  };
  window.window = window;
  vm.runInNewContext(code, window);
  const fire = (id, type) => element(id).handlers[type]({ preventDefault() {} });
  return { window, element, sent, fire };
}

test('app.html joins a reply\'s chunks, shows an error\'s text and lists events', async () => {
  const page = load({ name: 'marketLowInPage', args: '{"resourceId":104}' }, (r) =>
    r.name === 'readPersona' ? ['{"name":"Oyuncu",', '"coins":5000}'] : { error: 'EA yanıtı alınamadı.' });
  await page.fire('refresh', 'click');
  assert.strictEqual(page.element('persona').textContent, 'Oyuncu · 5000 jeton');
  await page.fire('command', 'submit');
  assert.deepStrictEqual(page.sent[1].args, [{ resourceId: 104 }]);
  assert.match(page.sent[1].id, /^[a-zA-Z0-9_-]{1,75}$/);
  assert.strictEqual(page.element('result').textContent, 'EA yanıtı alınamadı.');
  page.window.FutEvents([{ type: 'buy' }]);
  assert.strictEqual(page.element('events').items[0].textContent, '{"type":"buy"}');
});

const prices = { 104: 700, 105: 1200, 106: 400 };
function market(r) {
  if (r.name === 'readPersona') return ['{"id":7}'];
  if (r.name === 'marketLowInPage') return [JSON.stringify({ price: prices[r.args[0].resourceId] })];
  if (r.name === 'buyMissingInPage') return [JSON.stringify({ bought: [{}], spent: r.args[0].items[0].maxBuy })];
  return ['true'];
}
const tourValues = { ids: '104, 105 106', budget: '1000', destination: 'list', profit: '10' };

test('market tour buys within the budget left and ends the tour', async () => {
  const page = load(tourValues, market);
  await page.fire('tour', 'submit');
  const names = page.sent.map((r) => r.name + (r.args[0].resourceId ?? ''));
  assert.deepStrictEqual(names, ['readPersona', 'beginTour', 'marketLowInPage104', 'buyMissingInPage',
    'marketLowInPage105', 'marketLowInPage106', 'endTour']);
  assert.deepStrictEqual(page.sent[1].args[0], { runId: 'run-1', ids: [104, 105, 106], budget: 1000, noBudget: false,
    destination: 'list', profit: 10, account: '7' });
  const buy = page.sent[3].args[0];
  assert.deepStrictEqual([buy.tour, buy.runId, buy.account, buy.budget, buy.items], [true, 'run-1', '7', 1000, [{ resourceId: 104, maxBuy: 700 }]]);
  assert.strictEqual(page.element('result').textContent, 'Tur bitti: 1 kart alındı. Kalan bütçe: 300');
});

test('FutStop stops the tour loop before the next purchase', async () => {
  let page = null;
  page = load(tourValues, (r) => {
    if (r.name === 'marketLowInPage') page.window.FutStop();
    return market(r);
  });
  await page.fire('tour', 'submit');
  assert.deepStrictEqual(page.sent.map((r) => r.name), ['readPersona', 'beginTour', 'marketLowInPage', 'endTour']);
});
